/*
 * Asks the server to send a PIN reminder for an MSISDN by posting it, plus an optional SMS
 * template, to the PIN-forgot endpoint. LoginBuilder passes both values to the constructor and
 * runs checkConditions before handing the flow back; startLoginFlow then posts the request and
 * ends the flow through concludeFlow on success or concludeFlow(error) on failure.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MsisdnForgotFlow extends BaseLoginFlow {

    private static final String logTag = MsisdnForgotFlow.class.getCanonicalName();

    private String msisdn = null;

    private String smsTemplate = null;

    MsisdnForgotFlow(EventQueueManager eventQueueManager,
                     NewtonStatus ntStatus,
                     NewtonInternalEvents internalEvents,
                     IBasicResponse onFlowCompleteCallback,
                     String msisdn, String template) {
        super(eventQueueManager, ntStatus, internalEvents, null, onFlowCompleteCallback);
        this.msisdn = msisdn;
        this.smsTemplate = template;
        TAG = MsisdnForgotFlow.class.getSimpleName();

    }

    @Override
    public void startLoginFlow() {
        super.startLoginFlow();
        // Nothing is posted unless the base start left this flow marked as running.
        if (!isRunningFlow()) return;

        JSONObject datas = new JSONObject();
        try {
            datas.put("msisdn", msisdn);
            // The template key is sent only when it has text: both null and "" leave the body as
            // just {"msisdn": ...}.
            if (smsTemplate != null && !smsTemplate.equals("")){
                datas.put("sms_template", smsTemplate);
            }
        } catch (JSONException e) {
            // A failed put is only logged, and the post below still goes out with whatever fields
            // were added.
            Log.e(logTag, e.getMessage());
        }
        getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_MSISDN_PINFORGOT,
                datas, new IConnectorCallback() {
                    @Override
                    public void onSuccess(NewtonServerResponse response) {
                        // The response body is not read here: no token is stored and no identify
                        // event is sent.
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
        // An empty MSISDN string passes these checks; only null is rejected.
        super.checkConditions();

        if (getNewtonStatus() == null) {
            throw new Exception("Invalid Newton Status");
        }
        if (msisdn == null) {
            throw new Exception("Invalid MSISDN");
        }
    }
}
