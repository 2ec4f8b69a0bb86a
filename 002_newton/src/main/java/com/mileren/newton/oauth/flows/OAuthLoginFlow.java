/*
 * Logs in with a third-party access token: the provider and token are posted to LOGIN_OAUTH, and
 * the JSON reply's session token, plus the autologin token when present, are stored in
 * NewtonStatus. The identify event type is chosen from the provider before the flow concludes. A
 * failed request concludes the flow with the server error.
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

public class OAuthLoginFlow extends BaseLoginFlow {
	private OauthProviderAllowed provider;
	private String accessToken;
	/**
	 * Local log lines use this canonical name, while TAG gets the simple name in the constructor.
	 */
	private static final String logTag = OAuthLoginFlow.class.getCanonicalName();

	OAuthLoginFlow(final EventQueueManager eventQueueManager, final NewtonStatus ntStatus, final NewtonInternalEvents internalListener, final IBasicResponse listener, final OauthProviderAllowed provider, final String accessToken) {
		super(eventQueueManager, ntStatus, internalListener, null, listener);
        this.provider = provider;
        this.accessToken = accessToken;
        TAG = OAuthLoginFlow.class.getSimpleName();
	}

	@Override
	public void startLoginFlow() {
		super.startLoginFlow();
		if (!isRunningFlow()) return;
		
		JSONObject jsonObject = new JSONObject();
		try {
			// Android's org.json writes other objects through toString, so FACEBOOK is sent as
			// "facebook".
			jsonObject.put("oauther", this.provider);
			jsonObject.put("access_token", this.accessToken);
			
		}catch (JSONException e) {
			Log.e(logTag, e.getMessage());
		}

		getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_OAUTH, jsonObject, new IConnectorCallback() {
				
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
					// OauthProviderAllowed has only these two constants, so a non-null provider
					// always sends an identify event.
					if (provider == OauthProviderAllowed.FACEBOOK) {
						sendIdentifyEvent(NewtonLoginFlowType.FACEBOOK);
						
					} else if (provider == OauthProviderAllowed.GOOGLE) {
						sendIdentifyEvent(NewtonLoginFlowType.GOOGLE);
					}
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
		if(this.provider==null){
			throw new Exception("Invalid PROVIDER");
		}
		// Only an empty token is rejected here; a null accessToken passes this check.
		if(accessToken!=null && accessToken.equals("")){
			throw new Exception("Invalid ACCESS_TOKEN");
		}
	}
}
