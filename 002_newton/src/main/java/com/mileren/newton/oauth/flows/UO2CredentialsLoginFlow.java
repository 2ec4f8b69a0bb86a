/*
 * Logs in with the dadanetUser and userInfo strings, posted as "dadanetuser" and "info_utente" to
 * LOGIN_UO2_CREDENTIALS_IDENTIFY. A successful JSON reply stores the session token, plus the
 * autologin token when present, in NewtonStatus, sends a UO2_CREDENTIALS identify event and
 * concludes the flow. A failure concludes the flow with the server error. checkConditions requires
 * both strings to be non-null and non-empty.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UO2CredentialsLoginFlow extends BaseLoginFlow {
	private String dadanetUser;
	private String userInfo;
	/**
	 * Local log lines use this canonical name, while TAG gets the simple name.
	 */
	private static final String logTag = UO2CredentialsLoginFlow.class.getCanonicalName();

	UO2CredentialsLoginFlow(final EventQueueManager eventQueueManager, final NewtonStatus ntStatus, final NewtonInternalEvents internalListener, final IBasicResponse listener, final String dadanetUser, final String userInfo) {
		super(eventQueueManager, ntStatus, internalListener,null, listener);
		this.dadanetUser = dadanetUser;
		this.userInfo = userInfo;
        TAG = UO2CredentialsLoginFlow.class.getSimpleName();
	}
	
	@Override
	public void startLoginFlow() {
		super.startLoginFlow();
		if (!isRunningFlow()) return;
		
		JSONObject jsonObject = new JSONObject();
		// A JSONException is only logged, so the request is still sent with whatever fields were
		// added.
		try {
			jsonObject.put("dadanetuser", this.dadanetUser);
			jsonObject.put("info_utente", this.userInfo);
			
		}catch (JSONException e) {
			Log.e(logTag, e.getMessage());
		}
		
		getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_UO2_CREDENTIALS_IDENTIFY, jsonObject, new IConnectorCallback() {
				
				@Override
				public void onSuccess(NewtonServerResponse response) {
					try {
						// The reply is taken to be JSON; a missing session_token is logged and the
						// flow still concludes below.
						NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;
						getNewtonStatus().setCurrentUserToken(jsonResponse.getResponseBody().getString("session_token"));
                        if(jsonResponse.getResponseBody().has("autologin_token")){
                            getNewtonStatus().saveAutologinToken(jsonResponse.getResponseBody().getString("autologin_token"));
                        }
					}catch (JSONException e) {
						Log.e(logTag, e.getMessage());
					}

					sendIdentifyEvent(NewtonLoginFlowType.UO2_CREDENTIALS);
					concludeFlow();
			        	
				}

				@Override
				public void onFailure(NewtonError error) {
					concludeFlow(error);
				}
			});
	}

	@Override
	protected void checkConditions() throws Exception {
		super.checkConditions();
		if(getNewtonStatus()==null){
			throw new Exception("Invalid Newton Status");
		}
		// Both null and "" are rejected, but a whitespace-only value such as " " passes, because
		// only equals("") is tested.
		if(this.dadanetUser==null || this.dadanetUser.equals("")){
			throw new Exception("Invalid DADANETUSER");
		}
		// The same rule applies to userInfo, so either empty field stops the flow before any
		// request.
		if(this.userInfo==null||this.userInfo.equals("")){
			throw new Exception("Invalid INFO_UTENTE");
		}
	}
}
