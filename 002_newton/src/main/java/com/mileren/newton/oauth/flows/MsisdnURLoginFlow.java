/*
 * Logs in by posting the current session id to the MSISDN auto-recognition endpoint and branching
 * on the reply type. A JSON reply carries a session token, and optionally an autologin token,
 * which are stored in NewtonStatus before an MSISDN_UR identify event is sent and the flow
 * concludes. An HTML reply is Base64-encoded and forwarded to the body-recognition endpoint, whose
 * JSON reply is handled the same way. If the first request fails, the flow concludes with that
 * error, and for an UNDEFINED server code the error info is also reported to body recognition.
 */
package com.mileren.newton.oauth.flows;

import android.util.Base64;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonErrorCode;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerHtmlResponse;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MsisdnURLoginFlow extends BaseLoginFlow {

	/**
	 * Null goes in the base slot that PaymentReceiptLoginFlow fills with a SimpleObject; TAG is
	 * reassigned so this class's log lines carry its simple name.
	 */
	MsisdnURLoginFlow(final EventQueueManager eventQueueManager, final NewtonStatus ntStatus, final NewtonInternalEvents internalListener, final IBasicResponse listener) {
		super(eventQueueManager, ntStatus, internalListener, null ,listener);
		TAG = MsisdnURLoginFlow.class.getSimpleName();
	}

	@Override
	public void startLoginFlow() {
		super.startLoginFlow();
		// Nothing is sent unless the flow is still running after the base start.
		if (!isRunningFlow()) return;
		
		JSONObject jsonObject = new JSONObject();
		// A JSONException is only logged, so the request still goes out, possibly without
		// session_id.
		try {
			jsonObject.put("session_id",getNewtonStatus().getSessionId());
		}catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

        getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_MSISDN_AUTORECOGNITION, jsonObject, new IConnectorCallback() {

            @Override
            public void onSuccess(NewtonServerResponse response) {
                // The reply type picks the path: JSON means the number was recognised directly,
                // HTML means its body must be relayed to the server.
                if (response instanceof NewtonServerJsonResponse) {
                    try {
                        NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;
                        // A missing session_token makes getString throw; the exception is logged
                        // and the identify event and concludeFlow below still run.
                        getNewtonStatus().setCurrentUserToken(jsonResponse.getResponseBody().getString("session_token"));
                        if(jsonResponse.getResponseBody().has("autologin_token")){
                            getNewtonStatus().saveAutologinToken(jsonResponse.getResponseBody().getString("autologin_token"));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    sendIdentifyEvent(NewtonLoginFlowType.MSISDN_UR);
                    concludeFlow();
                } else if (response instanceof NewtonServerHtmlResponse) {

                    NewtonServerHtmlResponse htmlResponse = (NewtonServerHtmlResponse) response;
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // NO_WRAP yields one line with no line breaks; the body's bytes use the
                        // default charset, so a body of "hi" is sent as "aGk=".
                        jsonObject.put("mno_response",  new String(Base64.encode(htmlResponse.getResponseBody().getBytes(), Base64.NO_WRAP)));
                    }catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    // The relayed body goes out on a second request that settles the flow itself.
                    getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_MSISDN_BODYRECOGNITION, jsonObject, new IConnectorCallback() {
                        @Override
                        public void onSuccess(NewtonServerResponse response) {
                            // Only a JSON reply stores tokens and concludes here.
                            if (response instanceof NewtonServerJsonResponse) {
                                try {
                                    NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;
                                    getNewtonStatus().setCurrentUserToken(jsonResponse.getResponseBody().getString("session_token"));
                                    if (jsonResponse.getResponseBody().has("autologin_token")) {
                                        getNewtonStatus().saveAutologinToken(jsonResponse.getResponseBody().getString("autologin_token"));
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                                sendIdentifyEvent(NewtonLoginFlowType.MSISDN_UR);
                                concludeFlow();
                            }
                        }

                        @Override
                        public void onFailure(NewtonError error) {
                            concludeFlow(error);
                        }
                    });
                }
            }


            @Override
            public void onFailure(final NewtonError error) {
                // The flow is concluded before the follow-up report below, so that report has no
                // effect on the result the listener gets.
                concludeFlow(error);
                // The report is made only when the server error code equals the value of
                // NewtonErrorCode.UNDEFINED.
                if(error.getServerErrorCode().equals(NewtonErrorCode.UNDEFINED.getValue())){
                    JSONObject jsonError = new JSONObject();
                    JSONObject errorDetails = new JSONObject();
                    try {
                        errorDetails.put("info", error.getInfo());
                        // The posted body has the shape {"error":{"info":...}}.
                        jsonError.put("error",errorDetails);
                    }catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    // Both callbacks are empty, so the report's outcome is discarded.
                    getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_MSISDN_BODYRECOGNITION, jsonError, new IConnectorCallback() {

                        public void onSuccess(NewtonServerResponse response) {
                            //ignored
                        }

                        @Override
                        public void onFailure(NewtonError error) {

                        }
                    });
                }

            }
    	});
	}

	@Override
	protected void checkConditions() throws Exception {
		super.checkConditions();
		// This flow reads the session id and stores tokens through NewtonStatus, so a null status
		// is rejected.
		if(getNewtonStatus()==null){
			throw new Exception("Invalid Newton Status");
		}
	}


}
