/*
 * Runs the Facebook SDK login or logout inside an Activity started for result, choosing the path
 * from the .action extra. Logout revokes the app's Facebook permissions and clears state. Login
 * reuses a cached Facebook access token when one exists, and otherwise opens the Facebook login
 * with the public_profile permission. Outcomes are kept in static fields and returned in the
 * result Intent; for logins they are also handed to the FacebookLoginFlow that NewtonStatus
 * reports as running, through its concludeFlow. A static AtomicBoolean, reset in onCreate and
 * onDestroy, lets that flow be notified only once per launch.
 */
package com.mileren.newton.oauth.flows;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mileren.newton.Newton;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.exceptions.NewtonException;
import com.mileren.newton.logger.Log;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	// /////////////////////////////////////////
	// STATIC

	private static final String className = LoginActivity.class.getCanonicalName();

	/**
	 * Receives the results forwarded from onActivityResult and dispatches them to the LoginManager
	 * callback registered in onCreate.
	 */
	private CallbackManager callbackManager = null;
	/**
	 * Only logs token changes, and is stopped in onDestroy.
	 */
	private AccessTokenTracker accessTokenTracker = null;

	// set once the running login flow has been notified
	private static final AtomicBoolean notified = new AtomicBoolean(false);

	/**
	 * These fields are static, so their values survive from one launch to the next until a login,
	 * logout or cached-token path overwrites them.
	 */
	private static boolean facebookLogged = false;
	private static boolean alreadyLogged = false;
	private static String accessToken = null;

	final GraphRequest.GraphJSONObjectCallback userInfoCallback = new GraphRequest.GraphJSONObjectCallback() {
		@Override
		public void onCompleted(JSONObject me, GraphResponse response) {
			Log.v(className, "onUserInfo completed.");
			try {
				String id = me.getString("id");
				String name = me.getString("name");
				Log.v(className, "id=" + id + ", name=" + name);

				// An id longer than one character counts as logged in: "42" gives true and "7"
				// gives false. On a JSONException the flag keeps its previous value.
				facebookLogged = (id.length() > 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			LoginActivity.this.finishWithLoginResult();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);

		Log.v(className, "onActivityResult --- requestCode=" + requestCode + ", responseCode=" + responseCode + ", data=" + data);
		callbackManager.onActivityResult(requestCode, responseCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v(className, "onDestroy()");
		// Cleared so that the next launch can notify the running flow again.
		notified.set(false);

		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(className, "onCreate");
		notified.set(false);

		// The SDK is initialised before the callback manager is created and before the current
		// access token is read below.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				Log.v(className, "onCurrentAccessTokenChanged: " + " oldAccessToken=" + oldAccessToken + ", " + "currentAccessToken=" + currentAccessToken);
			}
		};

		final FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				handleLoginResult(loginResult);
			}

			public void handleLoginResult(LoginResult loginResult) {
				Log.v(className, "onSuccess");

				AccessToken accessToken = loginResult.getAccessToken();
				LoginActivity.this.setAccessToken(accessToken.getToken());

				// logged only if a token has been stored; a login through the dialog is a new one,
				// whatever an earlier launch found cached
				facebookLogged = (LoginActivity.this.getAccessToken() != null);
				alreadyLogged = false;
				LoginActivity.this.finishWithLoginResult();
			}

			@Override
			public void onCancel() {
				Log.v(className, "onCancel");
				facebookLogged = false;
				// Cancel and error both finish with RESULT_CANCELED, and with a login action the
				// running flow then receives a NewtonError.
				LoginActivity.this.setResultKoAndQuit();
			}

			@Override
			public void onError(FacebookException e) {
				Log.v(className, "onError");
				try {
					// getCause() can be null; the resulting exception is swallowed by the empty
					// catch, so only this log line is lost.
					Log.v(className, e.getCause().toString());
				} catch (Exception ex) {
				}
				facebookLogged = false;
				LoginActivity.this.setResultKoAndQuit();
			}
		};
		// Registered before any path is taken, so the Facebook login started by invokeLogin
		// reports through callbackManager to this callback.
		LoginManager.getInstance().registerCallback(callbackManager, callback);

		// Logout is tested first, so a cached token cannot turn a logout request into an immediate
		// login result.
		if (isLogoutRequest()) {
			invokeLogout();
			return;
		}

		final AccessToken currentEnabledToken = AccessToken.getCurrentAccessToken();
		if (currentEnabledToken != null) {
			Log.v(className, "onCreate: found local access token [" + currentEnabledToken + "]");
			Log.v(className, "onCreate: access token: isExpired: " + currentEnabledToken.isExpired());

			// Expiry is only logged, so an expired cached token is still stored here.
			LoginActivity.this.setAccessToken(currentEnabledToken.getToken());

			// logged only if a token has been stored
			facebookLogged = (LoginActivity.this.getAccessToken() != null);
			if (facebookLogged) {
				// When the stored token is null, alreadyLogged keeps its old value, and
				// isAlreadyLogged later clears it.
				alreadyLogged = true;
			}

			Log.v(className, "onCreate: access token: _is_logged: " + facebookLogged);
			LoginActivity.this.finishWithLoginResult();
			return;
		}

		// With neither action, the activity stays open with no result set and nothing is notified.
		if (!isLoginRequest()) {
			return;
		}

		invokeLogin();
	}

	private void invokeLogin() {
		// Posted to the main looper with a 10 ms delay, so the login runs after onCreate has
		// returned.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.v(className, "_invoke_login");
				LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile"));
			}
		}, 10);
	}

	private void invokeLogout() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.v(className, "_invoke_logout");

				// The Graph request is asynchronous, so the state is cleared and the activity
				// finishes before Facebook answers.
				disconnectFromFacebook();
				facebookLogged = false;
				alreadyLogged = false;
				LoginActivity.this.setAccessToken(null);
				LoginActivity.this.setResultOkAndQuit();
			}
		}, 10);
	}

	private Intent buildResultIntent() {
		Intent i = new Intent();

		// The keys start with a dot, and a receiver must use these exact strings.
		i.putExtra(".is_logged", isFacebookLogged());
		i.putExtra(".is_already_logged", isAlreadyLogged());
		i.putExtra(".oauth_provider", NewtonLoginFlowType.FACEBOOK.toString());
		i.putExtra(".oauth_access_token", getAccessToken());
		return i;
	}

	private void finishWithLoginResult() {
		if (facebookLogged) {
			setResultOkAndQuit();
		} else {
			setResultKoAndQuit();
		}
	}

	private void setResultOkAndQuit() {
		Log.v(className, "setResultOKAndQuit --- Login/Logout success");

		// finish() does not destroy the activity at once, so onDestroy has not yet reset notified
		// when notifyNewtonSharedInstance runs next.
		setResult(Activity.RESULT_OK, buildResultIntent());
		finish();
		notifyNewtonSharedInstance();
	}

	private void setResultKoAndQuit() {
		Log.v(className, "setResultKOAndQuit --- Login/Logout failed");

		setResult(Activity.RESULT_CANCELED, buildResultIntent());
		finish();
		notifyNewtonSharedInstance();
	}

	/**
	 * Notifies only when Newton has a shared instance and notified was still false. The running
	 * flow is cast to FacebookLoginFlow, so a flow of another type there would throw
	 * ClassCastException.
	 */
	private void notifyNewtonSharedInstance() {
		try {
			Newton.getSharedInstance();
		} catch (NewtonException e) {
			Log.e(className, "notifyNewtonSharedInstance:: no valid instance of Newton was found!");
			return;
		}

		if (notified.get() == true) {
			Log.v(className, "notifyNewtonSharedInstance:: already notified!");
			return;
		}

		// Set before the flow is called, so a second result path in the same launch returns at the
		// check above.
		notified.set(true);

		FacebookLoginFlow currentRunningOAuthFlow = ((FacebookLoginFlow) NewtonStatus.getRunningLoginFlowFromActivity());

		Log.v(className, "notifyNewtonSharedInstance");
		
		if (isLoginRequest()) {
			if (isFacebookLogged()) {
				if (isAlreadyLogged()) {
					currentRunningOAuthFlow.concludeFlow(getAccessToken());
				} else {
					currentRunningOAuthFlow.concludeFlow(getAccessToken());
				}
			} else {
				currentRunningOAuthFlow.concludeFlow(new NewtonError("RequestParam Canceled by the User"));
			}
		} else if (isLogoutRequest()) {
			/* not yet handled explicitly */
			Log.v(className, "triggerLogoutEvent --- callback intentionally not invoked. TBD");
		}
	}

	private boolean isFacebookLogged() {
		Log.v(className, "isFacebookLogged: " + facebookLogged);
		return facebookLogged;
	}

	private boolean isAlreadyLogged() {
		Log.v(className, "isAlreadyLogged: " + alreadyLogged);

		// Corrects an inconsistent pair: alreadyLogged true with facebookLogged false is reset to
		// false before it is returned.
		if (alreadyLogged && facebookLogged == false) {
			Log.w(className, "isAlreadyLogged: resetting status because not logged. Please check the code..");
			alreadyLogged = false;
		}

		return alreadyLogged;
	}

	private boolean isLoginRequest() {
		boolean loginRequest = false;

		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getStringExtra(".action");
			loginRequest = (action != null && action.equals("make-login"));
		}

		Log.v(className, "isLoginRequest: " + loginRequest);
		return loginRequest;
	}

	private boolean isLogoutRequest() {
		boolean logoutRequest = false;

		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getStringExtra(".action");
			logoutRequest = (action != null && action.equals("make-setAnonymousToken"));
		}

		Log.v(className, "isLogoutRequest: " + logoutRequest);
		return logoutRequest;
	}

	public static Intent getLoginRequestIntent(Activity sourceActivity) {
		return buildActionIntent(sourceActivity, "make-login");
	}

	public static Intent getLogoutRequestIntent(Activity sourceActivity) {
		return buildActionIntent(sourceActivity, "make-setAnonymousToken");
	}

	/**
	 * Explicit component naming this class within the source activity's package, with .action as
	 * the only extra.
	 */
	private static Intent buildActionIntent(Activity sourceActivity, String action) {
		String thisClassName = LoginActivity.class.getName();

		Intent intent = new Intent();
		intent.putExtra(".action", action);
		intent.setComponent(new ComponentName(sourceActivity, thisClassName));

		return intent;
	}

	private void setAccessToken(String token) {
		LoginActivity.accessToken = token;
	}

	private String getAccessToken() {
		return LoginActivity.accessToken;
	}

	/**
	 * With no current token nothing is sent. Otherwise a DELETE on /me/permissions runs
	 * asynchronously, and only on success does it log out of LoginManager and tell Newton; an
	 * error is just logged.
	 */
	private static void disconnectFromFacebook() {
		Log.v(className, "disconnectFromFacebook: making disconnection..");

		if (AccessToken.getCurrentAccessToken() == null) {
			// already logged out
			Log.v(className, "disconnectFromFacebook::already logged out");
			return;
		}

		new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse graphResponse) {
				Log.v(className, "disconnectFromFacebook::onCompleted:: " + "graphResponse=" + graphResponse);

				if (graphResponse.getError() == null) {
					LoginManager.getInstance().logOut();
					notifyLogoutToNewton();
				} else {
					Log.e(className, graphResponse.getError().getErrorMessage());
				}
			}
		}).executeAsync();
	}

	/**
	 * Without a shared Newton instance, the logout is only logged and is not reported.
	 */
	private static void notifyLogoutToNewton() {
		Newton newton;
		try {
			newton = Newton.getSharedInstance();
			newton.userLogout();
		} catch (NewtonException e) {
			Log.e(className, "notify_logout_to_newton:: no valid instance of Newton was found!");
			return;
		}
	}
}
