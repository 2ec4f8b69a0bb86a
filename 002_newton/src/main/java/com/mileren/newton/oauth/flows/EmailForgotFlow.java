/*
 * Asks the server to start a password reset for one email address. After registering as the
 * running flow, it posts the email to the password-forgot endpoint and ends the flow with the
 * outcome. The response body is ignored, and neither path sets a user token or sends an identify
 * event.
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

public class EmailForgotFlow extends BaseLoginFlow
{
    private static final String className = EmailForgotFlow.class.getCanonicalName();

    /**
     * checkConditions requires it to be neither null nor the empty string.
     */
    private String email;

    EmailForgotFlow(EventQueueManager eventQueueManager,
                    NewtonStatus _newtonStatus,
                    NewtonInternalEvents _internalEvents,
                    IBasicResponse callback,
                    String email)
    {
        super(eventQueueManager, _newtonStatus, _internalEvents, null, callback);
        this.email = email;
        BaseLoginFlow.TAG = EmailForgotFlow.class.getSimpleName();
    }


    @Override
    public void startLoginFlow()
    {

        super.startLoginFlow();
        if (!isRunningFlow()) return;

        JSONObject data = new JSONObject();
        try
        {
            // The body is {"email": <email>}; the catch only logs.
            data.put("email", email);
        } catch (JSONException e)
        {
            Log.e(className, e.getMessage());
        }


        // The flow stays registered as running until one of these callbacks concludes it.
        // getConnector() must already have been set.
        super.getConnector().sendAsyncPost(NewtonEndpointType.LOGIN_EMAIL_PASSWORDFORGOT,
                data,
                new IConnectorCallback()
                {
                    @Override
                    public void onSuccess(NewtonServerResponse response)
                    {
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
     * Checks run in order: the base check refuses a logged-in user, then a null status is refused,
     * then a null or empty email. Each check has its own message.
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

    }

}
