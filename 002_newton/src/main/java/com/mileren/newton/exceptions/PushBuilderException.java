package com.mileren.newton.exceptions;

/**
 * PushBuilderException is thrown during a problem with the configuration of the push broker 
 * to be used for push notifications.
 */
public class PushBuilderException extends Exception {

	/**
	 * Default constructor for the exception
	 */
	public PushBuilderException() {
		super();
	}

	/**
	 * Push builder constructor
	 * @param msg The message to be included on the Exception thrown.
	 */
	public PushBuilderException (String msg) {
		// Only a message is carried, with no chained cause, so callers can tell failures apart
		// only by its text.
		super(msg);
	}
}
