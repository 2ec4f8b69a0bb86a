/*
 * Logs a user in locally from a caller-supplied custom id without sending any request. Once
 * registered as the running flow it concludes at once. Its concludeFlow override sets the user
 * token and queues a CUSTOM identify event before the base success path runs.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.EventQueueManager;

public class CustomLoginFlow extends BaseLoginFlow
{

    private static String className =
            CustomLoginFlow.class.getCanonicalName();

    /**
     * Joined as prefix + "_" + id, so custom id "42" gives the token "C_42".
     */
    private String customTokenPrefix = "C";
    private String customId = null;

    protected CustomLoginFlow(EventQueueManager eventQueueManager,
                              NewtonStatus newtonStatus,
                              NewtonInternalEvents internalEvents,
                              IBasicResponse callback,
                              String custom_id,
                              SimpleObject custom_data)
    {
        super(eventQueueManager, newtonStatus, internalEvents, custom_data, callback);
        customId = custom_id;
        BaseLoginFlow.TAG = CustomLoginFlow.class.getSimpleName();

    }

    private String getCustomId()
    {
        return customId;
    }

    @Override
    public void startLoginFlow()
    {

        super.startLoginFlow();
        if (!isRunningFlow()) return;
        concludeFlow();

    }

    /**
     * Every successful conclusion passes through here, so the token is in place before
     * sendIdentifyEvent reads it.
     */
    @Override
    protected void concludeFlow()
    {

        getNewtonStatus().setCurrentUserToken(customTokenPrefix + "_" + getCustomId());
        sendIdentifyEvent(NewtonLoginFlowType.CUSTOM);
        super.concludeFlow();
    }

    @Override
    protected void checkConditions() throws Exception
    {
        super.checkConditions();

        // Only null is refused; an empty id passes and yields the token "C_".
        if (getCustomId() == null)
        {
            throw new Exception("Invalid CustomID");
        }

    }
}
