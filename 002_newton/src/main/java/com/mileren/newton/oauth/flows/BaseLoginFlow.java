/*
 * Holds what every login flow shares: the status object, the completion callback, optional custom
 * data, the event queue for identify events, and the connector used for requests. The status
 * object keeps the single running flow and the user token. startLoginFlow registers the flow
 * there. Each concludeFlow overload reports the outcome first to the status object's sync
 * callback, then to the completion callback, and only then clears the registration. Subclasses set
 * the user token before calling sendIdentifyEvent, because the event captures the token at that
 * moment.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.events.LoginEvent;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

/**
 * Shared state and completion logic for all login flows. Subclasses call super.startLoginFlow()
 * first to register as the running flow, and return at once unless isRunningFlow() then holds.
 * They then finish through exactly one concludeFlow overload, which also clears the running flow.
 */
public class BaseLoginFlow
{
    /**
     * Static, so one value is shared by all flows; most subclass constructors overwrite it with
     * their own simple name.
     */
    protected static String TAG = BaseLoginFlow.class.getCanonicalName();

    protected NewtonInternalEvents internalEvents = null;
    private NewtonStatus newtonStatus = null;
    private SimpleObject customData = null;
    private IBasicResponse onFlowCompleteCallback = null;
    private EventQueueManager eventQueueManager = null;

    /**
     * Not set by the constructor. Subclasses that send a request call getConnector() directly in
     * startLoginFlow, so setConnector must run before that.
     */
    private NewtonConnector connector = null;


    /**
     * Stores the collaborators as given without checking them. Rejecting a null status or missing
     * input is left to checkConditions.
     */
    BaseLoginFlow(EventQueueManager _eventQueueManager,
                         NewtonStatus _newtonStatus,
                         NewtonInternalEvents _internalEvents,
                         SimpleObject custom_data,
                         IBasicResponse _callback)
    {
        setNewtonStatus(_newtonStatus);
        setCustomData(custom_data);
        setOnFlowCompleteCallback(_callback);
        setEventQueueManager(_eventQueueManager);
        this.internalEvents = _internalEvents;
    }

    protected NewtonStatus getNewtonStatus()
    {
        return newtonStatus;
    }

    protected void setNewtonStatus(NewtonStatus newtonStatus)
    {
        this.newtonStatus = newtonStatus;
    }

    protected SimpleObject getCustomData()
    {
        return customData;
    }

    protected void setCustomData(SimpleObject customData)
    {
        this.customData = customData;
    }

    protected IBasicResponse getOnFlowCompleteCallback()
    {
        return onFlowCompleteCallback;
    }

    protected void setOnFlowCompleteCallback(IBasicResponse _callback)
    {
        onFlowCompleteCallback = _callback;
    }

    protected void setEventQueueManager(EventQueueManager _eventQueueManager){
        this.eventQueueManager = _eventQueueManager;
    }

    public void startLoginFlow()
    {
        Log.i(TAG, "startLoginFlow(): " + getClass().getSimpleName().toUpperCase());
        // A false return means another flow is registered, and the failure message names that
        // flow. This flow is then not the running one, and the subclass goes no further.
        if (!getNewtonStatus().setRunningLoginFlow(this))
        {
            // The message names the registered flow through its toString, for example "Login flow
            // already running: EmailLoginFlow".
            onFlowCompleteCallback.onFailure(
                    new NewtonError(
                            "Login flow already running: " + getNewtonStatus().getRunningLoginFlow().toString(),
                            null
                    )
            );
        }
    }

    /**
     * False after startLoginFlow was refused because another flow is running.
     */
    protected boolean isRunningFlow()
    {
        // Compares by identity, so only the exact instance registered in startLoginFlow counts,
        // not another instance of the same class.
        return getNewtonStatus().getRunningLoginFlow() == this;
    }

    protected void concludeFlow(NewtonError error)
    {
        // error must be non-null, since getInfo is called on it for this log line.
        Log.e(TAG, "Flow finished FAIL: " + error.getInfo());

        // The status object's sync callback hears the outcome before the caller's callback does.
        newtonStatus.processSyncUserStateCallback(error);

        if (onFlowCompleteCallback != null)
        {
            onFlowCompleteCallback.onFailure(error);
        }
        // Cleared last, so this flow is still registered while both callbacks run. A new flow
        // started from inside them would be refused.
        newtonStatus.setRunningLoginFlow(null);
    }


    protected void concludeFlow()
    {
        Log.v(TAG, "Flow finished: SUCCESS");

        // A null argument tells the sync callback that the flow succeeded.
        newtonStatus.processSyncUserStateCallback(null);

        if (onFlowCompleteCallback != null)
        {
            onFlowCompleteCallback.onSuccess();
        }
        newtonStatus.setRunningLoginFlow(null);
    }

    /**
     * Base rule: a user who is already logged in cannot start a flow. Most subclasses call this
     * first and then add their own input checks, while AutoLoginFlow replaces it.
     */
    protected void checkConditions() throws Exception
    {
        Log.d(TAG, "executing checkConditions() of base class");
        if (getNewtonStatus().isLogged())
            throw new Exception("UserAlreadyLoggedException");
    }

    protected NewtonConnector getConnector()
    {
        return connector;
    }

    protected void setConnector(NewtonConnector connector)
    {
        this.connector = connector;
    }

    /**
     * The event captures the session id and the current user token at call time, so callers update
     * the token first. Any exception while building or queuing the event is only logged, so the
     * flow still goes on to conclude.
     */
    protected void sendIdentifyEvent(NewtonLoginFlowType loginType){
        try
        {
            LoginEvent event = new LoginEvent(getCustomData(),
                    newtonStatus.getSessionId(),
                    newtonStatus.getCurrentUserToken()
                    );
            event.setLoginTypeStr(loginType);
            eventQueueManager.add(event);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }


    }

    @Override
    public String toString(){
        // The simple class name, used in the "already running" failure message.
        return this.getClass().getSimpleName();
    }


}
