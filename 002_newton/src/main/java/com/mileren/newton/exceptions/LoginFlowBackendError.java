/*
 * Login error raised with this class's canonical name as its NewtonError message, carrying the
 * given error type string for getLoginErrorType.
 */
package com.mileren.newton.exceptions;

import com.mileren.newton.NewtonError;

public class LoginFlowBackendError extends NewtonError {
	private String loginErrorType;
	private static String className = LoginFlowBackendError.class.getCanonicalName();

	public LoginFlowBackendError(String loginError) {
		super(LoginFlowBackendError.class.getCanonicalName());
		loginErrorType = loginError;
	}

	public String getLoginErrorType(){
		return loginErrorType;
	}
}
