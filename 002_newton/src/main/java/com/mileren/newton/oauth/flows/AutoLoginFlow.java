/*
 * Refreshes the session of a user who is already logged in by posting the current user token to
 * the refresh-token endpoint. The base class first registers the flow as the running one. The
 * token type is then checked and the request is sent. The asynchronous callback stores the new
 * session token and saves an autologin token when one is returned, then queues an AUTOLOGIN
 * identify event and concludes with success. A failure concludes with the error, and a 401 logs
 * the user out first.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.events.LogoutEvent;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class AutoLoginFlow extends BaseLoginFlow
{
    private static String className =
            AutoLoginFlow.class.getCanonicalName();

    /**
     * Custom data is passed as null, so the LoginEvent built by sendIdentifyEvent on success
     * carries none.
     */
    protected AutoLoginFlow(EventQueueManager eventQueueManager, NewtonStatus _newtonStatus,
                         NewtonInternalEvents _internalEvents,
                         IBasicResponse callback)
    {
        super(eventQueueManager, _newtonStatus, _internalEvents, null, callback);
        // TAG is a static field shared by every flow, so this sets the log tag that all flows use
        // from now on to "AutoLoginFlow".
        BaseLoginFlow.TAG = AutoLoginFlow.class.getSimpleName();
    }

    @Override
    public void startLoginFlow()
    {
        super.startLoginFlow();
        if (!isRunningFlow()) return;
        // Only U and N token types are accepted for a refresh. Any other type reports an "Invalid
        // user token" failure through concludeFlow and sends nothing.
        if (getNewtonStatus().getCurrentUserTokenType() != NewtonStatus.NewtonTokenType.U_TOKEN &&
            getNewtonStatus().getCurrentUserTokenType() != NewtonStatus.NewtonTokenType.N_TOKEN)
        {
            Log.w(className, "refreshNewtonToken: token 'U' was expected, but was supplied: " +
                             getNewtonStatus().getCurrentUserTokenType());
            concludeFlow(new NewtonError("Invalid user token while doing refresh", null));
            return;
        }

        JSONObject data = new JSONObject();
        try
        {
            // The request body is {"user_id": <current user token>}. The key is a literal and the
            // value a String, so the catch only logs.
            data.put("user_id", getNewtonStatus().getCurrentUserToken());
        } catch (JSONException e)
        {
            Log.e(className, e.getMessage());
        }

        // startLoginFlow returns before the reply arrives, and the flow stays registered as
        // running until one of these callbacks concludes it. getConnector() must have been set
        // through setConnector beforehand.
        super.getConnector().sendAsyncPost(NewtonEndpointType.HANDLING_REFRESHTOKEN,
                data,
                new IConnectorCallback()
                {
                    @Override
                    public void onSuccess(NewtonServerResponse response)
                    {
                        try
                        {
                            // The cast expects a JSON response. If session_token is absent,
                            // getString throws and the catch logs it. The stored token then stays
                            // as it was, no autologin token is saved, and the code below still
                            // reports success.
                            NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse)response;
                            getNewtonStatus().setCurrentUserToken(jsonResponse.getResponseBody().getString("session_token"));

                            if (jsonResponse.getResponseBody().has("autologin_token")) {
                                getNewtonStatus().saveAutologinToken(jsonResponse.getResponseBody().getString("autologin_token"));
                            }
                        } catch (JSONException e)
                        {
                            Log.e(className, e.getMessage());
                        }

                        // sendIdentifyEvent reads the current user token, so it has to follow the
                        // token update above. concludeFlow then reports success and frees the
                        // running-flow slot.
                        sendIdentifyEvent( NewtonLoginFlowType.AUTOLOGIN);
                        concludeFlow();
                    }

                    @Override
                    public void onFailure(NewtonError error)
                    {
                        // A 401 logs the user out with reason "refresh_token" before the failure
                        // is reported.
                        if (error.getStatusCode() == 401) {
                            getNewtonStatus().userLogout(LogoutEvent.logoutEnumType.REFRESH_TOKEN.toString().toLowerCase(Locale.UK));
                        }
                        concludeFlow(error);
                    }
                }
        );
    }


    /**
     * This does not call super.checkConditions(), which would reject a logged-in user, because
     * this flow requires the opposite. Only a null status and an A token are refused here, while
     * startLoginFlow separately insists on a U or N token.
     */
    @Override
    protected void checkConditions() throws Exception
    {

        if (getNewtonStatus() == null)
        {
            throw new Exception("Invalid Newton Status");
        }

        if (getNewtonStatus().getCurrentUserTokenType() == NewtonStatus.NewtonTokenType.A_TOKEN)
        {
            throw new Exception("Invalid user token. Logged-in status was expected");
        }
    }
}
