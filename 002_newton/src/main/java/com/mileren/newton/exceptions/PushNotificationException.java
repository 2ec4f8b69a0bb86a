package com.mileren.newton.exceptions;

/**
 * Push notifications exception can be used to detect specific errors happening during 
 * the execution of a push notification flow.
 *
 */
public class PushNotificationException extends Exception {
	
	/**
	 * PushNotification exception Constructor
	 */
	public PushNotificationException() {
		super();
	}
	
	/**
	 * PushNotification exception Constructor
	 * @param  msg  The message to include on the exception.
	 */
	public PushNotificationException(String msg) {
		// Only a message is carried; callers that need to tell failures apart can only inspect its
		// text.
		super(msg);
	}

}
