/*
 * Logs a user in with an MSISDN and PIN by posting both to the PIN-identify endpoint. On success,
 * it stores the returned session token and, when present, the autologin token in NewtonStatus,
 * then sends an MSISDN_PIN identify event and concludes the flow. LoginBuilder builds the flow
 * from its msisdn and pin fields and calls checkConditions, so a missing value fails there, before
 * any request. startForgotFlow is a second entry point that reuses the stored MSISDN to request a
 * PIN reminder.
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

public class MsisdnPINLoginFlow extends BaseLoginFlow {

    private static final String logTag = MsisdnPINLoginFlow.class
            .getCanonicalName();

    private String msisdn = null;

    private String pin = null;


    MsisdnPINLoginFlow(EventQueueManager eventQueueManager,
                       NewtonStatus ntStatus, NewtonInternalEvents internalEvents,
                       IBasicResponse onFlowCompleteCallback, String msisdn, String pin) {
        super(eventQueueManager, ntStatus, internalEvents, null, onFlowCompleteCallback);
        this.pin = pin;
        this.msisdn = msisdn;
        TAG = MsisdnPINLoginFlow.class.getSimpleName();
    }

    @Override
    public void startLoginFlow() {
        super.startLoginFlow();
        // Nothing is posted unless the base start left this flow marked as running.
        if (!isRunningFlow()) return;

        JSONObject datas = new JSONObject();
        try {
            datas.put("msisdn", msisdn);
            // The PIN may be the fixed value set by LoginBuilder.setNoPIN rather than one typed by
            // the user.
            datas.put("pin", pin);

        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent.
            Log.e(logTag, e.getMessage());
        }

        getConnector().sendAsyncPost(
                NewtonEndpointType.LOGIN_MSISDN_PINIDENTIFY, datas,
                new IConnectorCallback() {
                    @Override
                    public void onSuccess(NewtonServerResponse response) {
                        try {
                            // The success body is read as JSON, and the session token is required.
                            NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;
                            String sessionToken = jsonResponse.getResponseBody()
                                    .getString("session_token");
                            // If session_token is missing, getString throws before this line, so
                            // the stored token is left unchanged and the catch below only logs.
                            getNewtonStatus().setCurrentUserToken(sessionToken);
                            // The autologin token is optional, and when it is absent the saved one
                            // is not touched.
                            if (jsonResponse.getResponseBody().has(
                                    "autologin_token")) {
                                String autologinToken = jsonResponse
                                        .getResponseBody().getString(
                                                "autologin_token");
                                getNewtonStatus().saveAutologinToken(
                                        autologinToken);
                            }
                        } catch (JSONException e) {
                            Log.e(logTag, e.getMessage());
                        }
                        // The identify event and concludeFlow run even when the token parsing
                        // above failed.
                        sendIdentifyEvent(NewtonLoginFlowType.MSISDN_PIN);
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

        // Only nulls are rejected, so empty MSISDN or PIN strings pass.
        if (getNewtonStatus() == null) {
            throw new Exception("Invalid Newton Status");
        }
        if (msisdn == null) {
            throw new Exception("error no MSISDN");
        }
        if (pin == null) {
            throw new Exception("error no PIN");
        }
    }

    /**
     * Unlike startLoginFlow, this path does not call the base start or check isRunningFlow, and it
     * sends only the MSISDN with no SMS template. Both outcomes still end in concludeFlow.
     */
    public void startForgotFlow() {

        JSONObject datas = new JSONObject();
        try {
            datas.put("msisdn", msisdn);

        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
        }
        getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_MSISDN_PINFORGOT,
                datas, new IConnectorCallback() {
                    @Override
                    public void onSuccess(NewtonServerResponse response) {
                        concludeFlow();
                    }

                    @Override
                    public void onFailure(NewtonError error) {
                        concludeFlow(error);
                    }
                });
    }

}
