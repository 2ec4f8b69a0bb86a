/*
 * Google variant of the login flow. Its public constructor hands the queue manager, status,
 * internal events and callback to BaseLoginFlow with null in the fourth slot and keeps nothing of
 * its own. Its startLoginFlow always throws genericException instead of starting a login.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.genericException;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.EventQueueManager;

/**
 * Login Flow implementation for Google. In progress.. 
 *
 */
public class GoogleLoginFlow extends BaseLoginFlow {

	private static String className = GoogleLoginFlow.class.getCanonicalName();

	public GoogleLoginFlow(EventQueueManager eventQueueManager, NewtonStatus newtonStatus, NewtonInternalEvents internalEvents, IBasicResponse callback) throws OAuthException {
		super(eventQueueManager, newtonStatus, internalEvents, null, callback);
	}

	@Override
	public void startLoginFlow() {
		throw new genericException("Method not implemented yet");
	}

}
