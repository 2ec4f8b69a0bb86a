/*
 * Turns a login error code string into a LoginFlowErrorType through a static lookup table, so
 * callers read a fixed enum instead of raw codes. Codes missing from the table are logged and
 * become UNKNOW.
 */
package com.mileren.newton.exceptions;

import com.mileren.newton.logger.Log;
import com.mileren.newton.NewtonError;

import java.util.HashMap;

public class LoginFlowError extends NewtonError{
	public enum LoginFlowErrorType {
		TOKEN_EXPIRED, USER_NOT_SUBSCRIBED,
		UNKNOW;

		@Override
		public String toString() {
			return super.toString();
		}
	}
	private LoginFlowErrorType loginErrorType;
	private static String tag = LoginFlowError.class.getCanonicalName();
	
	public LoginFlowErrorType getLoginErrorType() {
		return loginErrorType;
	}
	
	/**
	 * Maps the errors codes of the response with the error types
	 */
	private static HashMap<String, LoginFlowErrorType> errorTypesByCode = new HashMap<String, LoginFlowErrorType>(){{ 
		// The lookup is case-sensitive, so "expired" matches but "EXPIRED" falls through to
		// UNKNOW.
		put("expired", LoginFlowErrorType.TOKEN_EXPIRED);
		put("USER_NOT_SUBSCRIBED", LoginFlowErrorType.USER_NOT_SUBSCRIBED);
	}};
	
	
	public LoginFlowError(String code) {
		super(LoginFlowError.class.getCanonicalName());
		if(errorTypesByCode.containsKey(code)) {
			this.loginErrorType = errorTypesByCode.get(code);
		}else {
			Log.d(tag, "Not recognized error code: " + code);
			this.loginErrorType = LoginFlowError.LoginFlowErrorType.UNKNOW;
		}
	}
}
