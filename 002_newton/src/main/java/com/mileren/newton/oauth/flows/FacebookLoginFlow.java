/*
 * Drives a Facebook login by checking preconditions and launching LoginActivity for a result under
 * request code 10002, or 10003 for logout. When LoginActivity reports back, concludeFlow(token)
 * posts the token and provider name to the LOGIN_OAUTH endpoint. On success the returned session
 * and autologin tokens go into NewtonStatus, an identify event is sent and the flow is concluded.
 * On failure the base flow is concluded with the server error. The activity and utilities given to
 * the constructor serve both the launching and the checks.
 */
package com.mileren.newton.oauth.flows;

import android.app.Activity;
import android.content.Intent;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.exceptions.OAuthException;
import com.mileren.newton.exceptions.UserAlreadyLoggedException;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginFlow extends BaseLoginFlow {

	// ///////////////////////////////////////////
	// STATIC
	private static String className = FacebookLoginFlow.class.getCanonicalName();

	// //////////////////////////////////////////////////
	// //////////////////////////////////////////////////
	// OBJECT

	private Activity activity = null;

	// utils
	private NewtonUtils utils = null;

	/**
	 * Request code for startActivityForResult when launching the login screen, kept distinct from
	 * the logout code 10003 so the two results can be told apart.
	 */
	public static int getLoginRequestId() {
		return 10002;
	}

	public static int getLogoutRequestId() {
		return 10003;
	}

	protected FacebookLoginFlow(EventQueueManager eventQueueManager, NewtonStatus newtonStatus, NewtonInternalEvents internalEvents, NewtonUtils utilities,
			IBasicResponse callback, Activity activity) throws OAuthException {

		super(eventQueueManager, newtonStatus, internalEvents, null, callback);

		this.activity = activity;
		this.utils = utilities;
		// TAG is a static of BaseLoginFlow, so this assignment changes it for every flow, and it
		// holds whichever flow was constructed last.
		BaseLoginFlow.TAG = FacebookLoginFlow.class.getSimpleName();
	}

	/**
	 * Start the facebook login flow for disconnection
	 */
	public void startLogoutFlow() {
		Log.v(className, "startLogoutFlow");

		// Logout goes straight to LoginActivity without checkConditions, and the .action extra in
		// the intent makes the activity take its logout path.
		Intent intent = LoginActivity.getLogoutRequestIntent(this.activity);
		this.activity.startActivityForResult(intent, getLogoutRequestId());
	}

	/**
	 * Start the login to Newton/facebook flow through the login Activity
	 *
	 */
	@Override
	public void startLoginFlow() {
		super.startLoginFlow();
		// If isRunningFlow reports false after the base start, no activity is launched.
		if (!isRunningFlow()) return;

		Intent intent = LoginActivity.getLoginRequestIntent(this.activity);
		this.activity.startActivityForResult(intent, getLoginRequestId());
	}

	/**
	 * checks that all the conditions for the facebook sdk to run correctly are matched
	 * @throws NewtonException 
	 * @throws UserAlreadyLoggedException 
	 * @throws OAuthException 
	 */
	@Override
	protected void checkConditions() throws Exception {
		// Checks run in this order and the first failing one throws: activity present, Facebook
		// SDK available, Facebook activity declared, then the ApplicationId metadata.
		super.checkConditions();

		/*
		 * Android activity
		 */
		if (this.activity == null) {
			throw new OAuthException("Invalid activity! Must me an activity! (" + this.activity + ")");
		}

		/*
		 * Facebook availability
		 */
		if (!this.utils.isFacebookSDKAvailable()) {
			throw new OAuthException("Cannot use this method because Facebook SDK is missing. Please check the documentation.");
		}

		if (!this.utils.checkFacebookActivityInManifest(activity)) {
			throw new OAuthException("The Facebook activity for Newton SDK was not declared in the Android Manifest. Please check the documentation.");
		}

		// Only a null result fails here, and any non-null value passes.
		if (this.utils.getMetadataFromManifest("com.facebook.sdk.ApplicationId") == null) {
			throw new OAuthException("The Facebook ApplicationId was not declared in the Android Manifest. Please check the Facebook documentation.");
		}
	}

	protected void concludeFlow(String facebookAccessToken) {
		JSONObject obj = new JSONObject();
		try {
			// If a put throws, the error is only logged and the request is still sent with the
			// fields added so far.
			obj.put("access_token", facebookAccessToken);
			obj.put("oauther", OauthProviderAllowed.FACEBOOK.toString());
		} catch (JSONException exception) {
			Log.e(className, exception.getMessage());
		}

		/*
		 * Call the login/oauth. On success the sendIdentifyEvent(), otherwise the standard managing of an error response
		 */
		super.getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_OAUTH, obj, new IConnectorCallback() {

			@Override
			public void onSuccess(NewtonServerResponse response) {
				// retrieve the auth token
				try {
					NewtonServerJsonResponse jresponse = (NewtonServerJsonResponse) response;
					// getString throws when a key is absent, so a missing session_token also skips
					// saving the autologin token, but the identify event and the conclusion below
					// still run.
					getNewtonStatus().setCurrentUserToken(jresponse.getResponseBody().getString("session_token"));
					getNewtonStatus().saveAutologinToken(jresponse.getResponseBody().getString("autologin_token"));
				} catch (JSONException exception) {
					Log.e(className, exception.getMessage());
				}

				// send the sendIdentifyEvent to complete the login flow
				FacebookLoginFlow.this.sendIdentifyEvent(NewtonLoginFlowType.FACEBOOK);

				// wrap up the loginflow-user-triggered
				FacebookLoginFlow.this.concludeFlow();
			}

			@Override
			public void onFailure(NewtonError newtonError) {
				FacebookLoginFlow.this.concludeFlow(newtonError);
			}
		});
	}
}
