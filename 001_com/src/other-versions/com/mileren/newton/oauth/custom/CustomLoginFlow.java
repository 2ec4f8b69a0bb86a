/*
 * Runs a provider-free login from state held in LoginBuilder. It throws if a user is already
 * logged in or no callback is set; otherwise it stores the token, reports success to the callback
 * and then queues the login event.
 */
package com.mileren.newton.oauth.custom;

import android.app.Activity;

import com.mileren.newton.Newton;
import com.mileren.newton.core.UserManager;
import com.mileren.newton.events.LoginEvent;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.oauth.AbstractLoginFlow;
import com.mileren.newton.oauth.LoginBuilder;

/**
 * Generates a new LoginEvent based on a custom identifier.
 * The allowCustomLoginSession setting is passed to UserManager with the custom token.
 *
 */

public class CustomLoginFlow implements AbstractLoginFlow {
	private static String logTag = CustomLoginFlow.class.getSimpleName();
	/**
	 * Prefixes the custom id, so an id of 42 is stored as C_42 and a null id as C_null.
	 */
	private String tokenPrefix = "C";


	@Override
	public void setContext(Activity callerActivity) {}

	@Override
	public void startLoginFlow() throws UserAlreadyLoggedException {
		if (UserManager.isUserLogged()) {
			throw new UserAlreadyLoggedException();
		} else {
            if (LoginBuilder.getCallback() == null) {
                throw new RuntimeException("Missing login callback");
            } else {
                UserManager.setCustomToken(tokenPrefix + "_" + LoginBuilder.getCustomID(), LoginBuilder.getAllowCustomLoginSession());

                LoginEvent loginEvent = new LoginEvent(LoginBuilder.getLoginData());

                loginEvent.toJson();
                // The callback receives an empty token, not the stored custom token.
                LoginBuilder.getCallback().onLoginSuccess("");
                Newton.getEventQueueManager().add(loginEvent);
            }
        }
    }
}
