/*
 * Logs a user in with a username and password. After registering as the running flow, it posts
 * both to the username identify endpoint. On success it stores the returned session token and
 * saves an autologin token when the response has one, then queues a GENERIC_LOGIN identify event
 * and concludes. On failure it concludes with the server's error.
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

public class GenericLoginFlow extends BaseLoginFlow
{
    private static final String className = GenericLoginFlow.class.getCanonicalName();

    /**
     * checkConditions requires a non-empty username but accepts a null password.
     */
    private String username;
    private String password;

    GenericLoginFlow(EventQueueManager eventQueueManager, NewtonStatus _newtonStatus,
                     NewtonInternalEvents _internalEvents,
                     IBasicResponse callback,
                     String username, String password)
    {
        super(eventQueueManager, _newtonStatus, _internalEvents, null, callback);
        this.username = username;
        this.password = password;
        BaseLoginFlow.TAG = GenericLoginFlow.class.getSimpleName();
    }


    @Override
    public void startLoginFlow()
    {
        super.startLoginFlow();
        if (!isRunningFlow()) return;

        JSONObject data = new JSONObject();
        try
        {
            data.put("username", username);
            // With org.json a null value removes the key, so a null password sends a body holding
            // only the username.
            data.put("password",password);
        } catch (JSONException e)
        {
            Log.e(className, e.getMessage());
        }

        // startLoginFlow returns before the reply arrives, and the flow stays registered as
        // running until one of these callbacks concludes it. getConnector() must have been set
        // beforehand.
        super.getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_USERNAME_PASSWORDIDENTIFY,
                data,
                new IConnectorCallback()
                {
                    @Override
                    public void onSuccess(NewtonServerResponse response)
                    {
                        try
                        {
                            // The cast expects a JSON response. If session_token is absent,
                            // getString throws and the catch logs it. The earlier token is then
                            // kept, and the flow still reports success below.
                            NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse)response;
                            getNewtonStatus().setCurrentUserToken(jsonResponse.getResponseBody().getString("session_token"));

                            // The autologin token is optional, and the saved one is untouched when
                            // the key is missing.
                            if (jsonResponse.getResponseBody().has("autologin_token")) {
                                getNewtonStatus().saveAutologinToken(jsonResponse.getResponseBody().getString("autologin_token"));
                            }
                        } catch (JSONException e)
                        {
                            Log.e(className, e.getMessage());
                        }
                        // Must come after the token update, since the identify event captures the
                        // current user token.
                        sendIdentifyEvent( NewtonLoginFlowType.GENERIC_LOGIN);
                        concludeFlow();
                    }

                    @Override
                    public void onFailure(NewtonError error)
                    {
                        concludeFlow(error);
                    }
                }
        );

    }


    /**
     * The base check refuses a logged-in user first. A null status, a null or empty username, and
     * an empty password are then refused in that order.
     */
    @Override
    protected void checkConditions() throws Exception
    {
        super.checkConditions();

        if (getNewtonStatus() == null)
        {
            throw new Exception("Invalid Newton Status");
        }

        if ((username == null) || username.equals(""))
        {
            throw new Exception("Invalid USERNAME");
        }

        // Only the empty string is refused; a null password is accepted.
        if ((password != null) && password.equals(""))
        {
            throw new Exception("Invalid PASSWORD");
        }

    }

}
