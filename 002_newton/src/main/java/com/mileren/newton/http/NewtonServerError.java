package com.mileren.newton.http;

import com.mileren.newton.NewtonError;

/**
 * NewtonServerError is thrown whenever the application is receiving an error
 * from the Newton server.
 */
public class NewtonServerError extends NewtonError {

	private final String className = NewtonServerError.class.getCanonicalName();
	private String errorCode = null;
	private String details = null;

	/**
	 * Constructor for the NewtonServerError error
	 * 
	 * @param status
	 *            HTTP status code
	 * @param errorText
	 *            The error which was received by the server
	 * @param erroCode
	 *            The error code returned by the server
	 * @param errDetails
	 *            The details of the error
	 */

	public NewtonServerError(int status, String errorText, String erroCode, String errDetails) {
		// errorText becomes the NewtonError message; the server's error code and details are
		// stored alongside it.
		super(errorText);
		errorCode = erroCode;
		details = errDetails;
		// kept in NewtonError's statusCode, which getStatusCode() returns
		setStatusCode(status);
	}

	/**
	 * Get the error code returned by the server
	 * @return errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

}
