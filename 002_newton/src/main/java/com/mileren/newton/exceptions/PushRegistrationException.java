package com.mileren.newton.exceptions;

/**
 * PushRegistrationException is thrown during the push registration flow execution
 */
public class PushRegistrationException extends Throwable {

	/**
	 * This class extends Throwable rather than Exception, so catch (Exception) blocks do not catch
	 * it; callers must catch this type directly.
	 */
	private int googlePlayCode = 0;
	private String message = null;

	/**
	 * PushRegistrationException
	 * @param code Error code
	 * @param msg  Human readable error message
	 */
	public PushRegistrationException(int code, String msg) {
		super(msg);
		message = msg;
		googlePlayCode = code;
	}

	/**
	 * This method is returning the error code of google play
	 * @return code
	 */
	public int getGoooglePlayCode() {
		return googlePlayCode;
	}

}
