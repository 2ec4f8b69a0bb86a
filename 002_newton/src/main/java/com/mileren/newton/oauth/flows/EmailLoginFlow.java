/*
 * Logs a user in with an email and password. After registering as the running flow, it posts both
 * to the email identify endpoint. On success it stores the returned session token and saves an
 * autologin token when the response has one, then queues an EMAIL_LOGIN identify event and
 * concludes. On failure it concludes with the server's error.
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

public class EmailLoginFlow extends BaseLoginFlow
{
    private static final String className = EmailLoginFlow.class.getCanonicalName();

    /**
     * checkConditions requires a non-empty email but lets a null password through.
     */
    private String email;
    private String password;

    EmailLoginFlow(EventQueueManager eventQueueManager, NewtonStatus _newtonStatus,
                   NewtonInternalEvents _internalEvents,
                   IBasicResponse callback,
                   String email, String password)
    {
        super(eventQueueManager, _newtonStatus, _internalEvents, null, callback);
        this.email = email;
        this.password = password;
        BaseLoginFlow.TAG = EmailLoginFlow.class.getSimpleName();

    }


    @Override
    public void startLoginFlow()
    {
        super.startLoginFlow();
        if (!isRunningFlow()) return;

        JSONObject data = new JSONObject();
        try
        {
            data.put("email", email);
            // With org.json a null value removes the key, so a null password sends a body holding
            // only the email.
            data.put("password",password);
        } catch (JSONException e)
        {
            Log.e(className, e.getMessage());
        }

        // startLoginFlow returns before the reply arrives, and the flow stays registered as
        // running until a callback below concludes it. getConnector() must have been set
        // beforehand.
        super.getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_EMAIL_PASSWORDIDENTIFY,
                data,
                new IConnectorCallback()
                {
                    @Override
                    public void onSuccess(NewtonServerResponse response)
                    {
                        try
                        {
                            // The cast expects a JSON response. If session_token is missing,
                            // getString throws and the catch logs it. The previous token then
                            // stays, and the flow still reports success below.
                            NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse)response;
                            getNewtonStatus().setCurrentUserToken(jsonResponse.getResponseBody().getString("session_token"));

                            // The autologin token is optional, and the stored one is left alone
                            // when the response has none.
                            if (jsonResponse.getResponseBody().has("autologin_token")) {
                                getNewtonStatus().saveAutologinToken(jsonResponse.getResponseBody().getString("autologin_token"));
                            }
                        } catch (JSONException e)
                        {
                            Log.e(className, e.getMessage());
                        }

                        // Must follow the token update, since the identify event reads the current
                        // user token.
                        sendIdentifyEvent( NewtonLoginFlowType.EMAIL_LOGIN);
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
     * The base check refuses a logged-in user first. After that, a null status, a null or empty
     * email, and an empty password are each refused.
     */
    @Override
    protected void checkConditions() throws Exception
    {
        super.checkConditions();

        if (getNewtonStatus() == null)
        {
            throw new Exception("Invalid Newton Status");
        }

        if ((email == null) || email.equals(""))
        {
            throw new Exception("Invalid EMAIL");
        }

        // Only the empty string is refused; a null password is accepted.
        if ((password != null) && password.equals(""))
        {
            throw new Exception("Invalid PASSWORD");
        }

    }

}
