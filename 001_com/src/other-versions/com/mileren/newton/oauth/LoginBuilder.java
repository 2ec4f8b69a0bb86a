package com.mileren.newton.oauth;

import android.app.Activity;

import com.mileren.newton.Newton;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.interfaces.ILoginCallBack;
import com.mileren.newton.oauth.custom.CustomLoginFlow;
import com.mileren.newton.oauth.facebook.FacebookLoginFlow;
import com.mileren.newton.utils.Log;

/**
 * The type Login builder is the class which allows to configure and start oauth flows
 *
 */

public class LoginBuilder {
	/**
	 * All configuration lives in static fields, so every caller of getInstance shares and
	 * overwrites the same settings.
	 */
	private final static LoginBuilder instance = new LoginBuilder();
	private static final String logTag = LoginBuilder.class.getSimpleName();
	private static SimpleObject loginData = null;
	private static boolean allowCustomLoginSession = false;
	private static String customId = null;
	private static ILoginCallBack callback = null;
	private static Activity activity = null;

	private LoginBuilder() {
		//no public constructor
	}

	/**
	 *
	 * Gets instance of the Login builder.
	 *
	 * @param newton instance of Newton
	 * @return the instance of LoginBuilder
	 */
	public static LoginBuilder getInstance(Newton newton) {
		// The Newton argument is not used; the same single instance is always returned.
		return instance;
	}


	/**
	 * Set login properties
	 *
	 * @param data the login properties that will be sent to Newton server with the login event
	 * @return the login builder to continue the configuration
	 */
	public LoginBuilder setLoginData(SimpleObject data) {
		// Replaces any earlier login data; passing null clears it.
		loginData = data;
		return instance;
	}

	/**
	 * Return the additional logged in data. This could be overriden if the developer calls the method multiple times. The previous logged in data will be lost.
	 *
	 * @return the login data
	 */
	public static SimpleObject getLoginData() {
		return loginData;
	}

	/**
	 * Set allow custom login session
	 *
	 * @param allowCustomLoginSession whether the custom login session is allowed
	 * @return the login builder to continue the configuration
	 */
	public LoginBuilder setAllowCustomLoginSession(boolean allowCustomLoginSession) {
		LoginBuilder.allowCustomLoginSession = allowCustomLoginSession;
		return instance;
	}

	public static boolean getAllowCustomLoginSession() { return allowCustomLoginSession; }

	/**
	 * Set custom login identifier
	 *
	 * @param id the custom user identifier
	 * @return the login builder to continue the configuration
	 */
	public LoginBuilder setCustomID(String id) {
		customId = id;
		return instance;
	}

	public static String getCustomID() { return customId; }

	/**
	 * Set the callback to be called when the login is executed
	 *
	 * @param func it's triggered when login is done
	 * @return the login builder to continue the configuration
	 */
	public LoginBuilder setCallback(ILoginCallBack func) {
		callback = func;
		return instance;
	}

    public static ILoginCallBack getCallback() { return callback; }

	/**
	 * Gets custom flow.
	 *
	 * @return the custom flow
	 */
	public CustomLoginFlow getCustomFlow() {
		// A new flow is created on each call. When started, it reads its settings from this
		// builder's static fields.
		return new CustomLoginFlow();
	}

	/**
	 * Set the type of oAuth Flow.
	 *
	 * @param providerName of the OAuth Flow
	 * @return the Login Builder to continue the configuration
	 */
	public LoginBuilder setOAuthProvider(String providerName) {
		// An unsupported or null name fails with an unchecked exception before any state changes.
		if (!OAuthProviders.isSupported(providerName)) {
			throw new RuntimeException("Invalid provider: " + providerName);
		}

		// The shared instance is requested before the context is read; its return value is
		// discarded.
		Newton.getSharedInstance();
        Object currentContext = Newton.getContext();
		// Only an Activity is kept. Any other context is logged, and the previously stored
		// activity, possibly null, stays in place.
		if (currentContext instanceof Activity) {
			activity = (Activity) currentContext;
		} else {
			Log.e(logTag, "setAndroidContext:: invalid context! " + currentContext);
		}

        return instance;
	}

	/**
	 * Returns the flow
	 *
	 * @return the LoginFlow if the facebook flows has been selected
	 */
	public FacebookLoginFlow getOAuthFlow() {
		// Built with the activity last stored by setOAuthProvider; it is null if no Activity
		// context was ever found.
		return new FacebookLoginFlow(activity);
	}
}
