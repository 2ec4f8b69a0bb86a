/*
 * Logs in with a serialized payment receipt, posting it to LOGIN_PAYMENT_RECEIPT with the current
 * user token as "user_id". The reply's session token, plus the autologin token when present,
 * replace the stored ones, then a PAYMENT identify event is sent and the flow concludes. Unlike
 * the other flows it passes a SimpleObject to the base and keeps the base TAG.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentReceiptLoginFlow extends BaseLoginFlow {
	private final JSONObject serializedReceipt;

	PaymentReceiptLoginFlow(final EventQueueManager eventQueueManager, final NewtonStatus ntStatus, final NewtonInternalEvents internalListener, final SimpleObject simpleObject, final IBasicResponse listener, JSONObject serializedReceipt) {
		super(eventQueueManager, ntStatus, internalListener, simpleObject, listener);
		// The receipt is kept by reference and read only when the flow starts.
		this.serializedReceipt = serializedReceipt;
	}

	@Override
	public void startLoginFlow() {
		super.startLoginFlow();
		if (!isRunningFlow()) return;
		
		// With a null receipt no request is sent and this method calls no concludeFlow.
		if(serializedReceipt != null) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("serialized_receipt", serializedReceipt);
				// The user token held before this login goes out as user_id and is replaced on
				// success.
				jsonObject.put("user_id", getNewtonStatus().getCurrentUserToken());
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_PAYMENT_RECEIPT, jsonObject, new IConnectorCallback() {
				
				@Override
				public void onSuccess(NewtonServerResponse response) {
					try {
						// A reply without session_token is logged and the PAYMENT identify event
						// is still sent.
						NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;
						getNewtonStatus().setCurrentUserToken(jsonResponse.getResponseBody().getString("session_token"));
		                if(jsonResponse.getResponseBody().has("autologin_token")){
		                    getNewtonStatus().saveAutologinToken(jsonResponse.getResponseBody().getString("autologin_token"));
		                }
					}catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}

					sendIdentifyEvent(NewtonLoginFlowType.PAYMENT);
					concludeFlow();
				}

				@Override
				public void onFailure(NewtonError error) {
					concludeFlow(error);
				}
			});
		}
	}

	@Override
	protected void checkConditions() throws Exception {
		super.checkConditions();
		// Only a debug line is added; unlike the other flows, NewtonStatus is not checked for null
		// here.
		Log.d(getClass().getName(), "check conditions");
	}
}
