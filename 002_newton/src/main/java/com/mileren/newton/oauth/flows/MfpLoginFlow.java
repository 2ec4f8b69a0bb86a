package com.mileren.newton.oauth.flows;

import com.mileren.newton.Newton;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.events.AttachSession;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Logs into the NEWTON system by attaching a session taken from a peer app and then refreshing
 * the session token for that user.
 * Optionally custom data can be given, which is merged with the flow's own custom data.
 */
public class MfpLoginFlow extends BaseLoginFlow {
    /**
     * Ids parsed from the pony JSON by LoginBuilder. They are used both to attach the session and
     * to request the token refresh.
     */
    private String attachSessionId;

    private String attachUserId;

    /**
     * Kept apart from the base flow's custom data until the refresh succeeds; it is merged in only
     * then.
     */
    private SimpleObject attachCustomData;

    private AttachSession.AttachType attachType;

    private static String logTag = MfpLoginFlow.class.getCanonicalName();

    protected MfpLoginFlow(EventQueueManager eventQueueManager,
                           NewtonStatus _newtonStatus,
                           NewtonInternalEvents internalEvents,
                           IBasicResponse onFlowCompleteCallback,
                           String sessionId,
                           String userId,
                           SimpleObject custom_data,
                           AttachSession.AttachType type) {
        super(eventQueueManager, _newtonStatus, internalEvents, null, onFlowCompleteCallback);
        this.attachSessionId = sessionId;
        this.attachUserId = userId;
        this.attachCustomData = custom_data;
        this.attachType = type;
        TAG = MfpLoginFlow.class.getSimpleName();
    }

    @Override
    public void startLoginFlow() {
        // The attach step runs before the refresh request. If attaching throws, the error is only
        // logged and the refresh is still sent.
        super.startLoginFlow();
        if (!isRunningFlow()) return;
        try {
            Newton.getSharedInstance().attachSession(this.attachSessionId, this.attachUserId, this.attachType, this.attachCustomData);
        } catch (Exception pre) {
            Log.e(logTag, pre.getMessage());
        }
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("user_id", this.attachUserId);
        } catch (JSONException exc) {
            Log.e(logTag, exc.getMessage());
        }
        getConnector().sendAsyncPost(NewtonEndpointType.HANDLING_REFRESHTOKEN, dataObject, new IConnectorCallback() {
            @Override
            public void onSuccess(NewtonServerResponse response) {
                try {
                    NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;
                    // If session_token is missing, the error is logged and the flow still goes on
                    // to identify and conclude as success.
                    String sessionToken = jsonResponse.getResponseBody().getString("session_token");
                    getNewtonStatus().setCurrentUserToken(sessionToken);
                    // The autologin token is optional; the stored one is replaced only when the
                    // response carries a new one.
                    if (jsonResponse.getResponseBody().has("autologin_token")) {
                        String autologinToken = jsonResponse.getResponseBody().getString("autologin_token");
                        getNewtonStatus().saveAutologinToken(autologinToken);
                    }
                } catch (JSONException je) {
                    Log.e(logTag, je.getMessage());
                }
                // attachCustomData becomes the flow's custom data, and then each key of the previous
                // custom data is written back into it. Example: old {a:1} with attachCustomData
                // {a:2,b:3} gives {a:1,b:3}. A set that throws is logged, and that key keeps
                // attachCustomData's value.
                if (attachCustomData != null) {
                    SimpleObject oldCustomData = getCustomData();
                    setCustomData(attachCustomData);
                    // the flow may have had no custom data of its own
                    if (oldCustomData != null) {
                        for (String key : oldCustomData.toMap().keySet()) {
                            try {
                                getCustomData().set(key, oldCustomData.toMap().get(key));
                            } catch (Exception preventOverwriteExc) {
                                Log.e(logTag, preventOverwriteExc.getMessage());
                            }
                        }
                    }
                }
                // Sent only after the tokens and custom data are in place.
                sendIdentifyEvent(NewtonLoginFlowType.MFP_LOGIN);
                concludeFlow();
            }

            @Override
            public void onFailure(NewtonError error) {
                // On failure no identify event is sent and no token changes.
                concludeFlow(error);
            }
        });
    }

    @Override
    protected void checkConditions() throws Exception {
        if (getNewtonStatus() == null) {
            throw new Exception("Invalid Newton Status");
        }
    }
}
