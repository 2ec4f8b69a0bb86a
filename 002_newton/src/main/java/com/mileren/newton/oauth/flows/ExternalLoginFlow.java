/*
 * Logs a user in locally from an external id without any request. Once registered as the running
 * flow it concludes at once. Its concludeFlow override sets the user token and queues an EXTERNAL
 * identify event before the base success path runs.
 */
package com.mileren.newton.oauth.flows;

import com.mileren.newton.NewtonInternalEvents;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.queue.EventQueueManager;

public class ExternalLoginFlow extends BaseLoginFlow
{

    private static String className =
            ExternalLoginFlow.class.getCanonicalName();

    private String externalId = null;


    /**
     * Unlike the other flows, this constructor leaves the shared static TAG as it is.
     */
    protected ExternalLoginFlow(EventQueueManager eventQueueManager, NewtonStatus newtonStatus,
                                NewtonInternalEvents internalEvents,
                                IBasicResponse callback,
                                String custom_id,
                                SimpleObject custom_data)
    {
        super(eventQueueManager, newtonStatus, internalEvents, custom_data, callback);
        this.externalId = custom_id;

    }

    @Override
    public void startLoginFlow()
    {

        super.startLoginFlow();
        if (!isRunningFlow()) return;
        concludeFlow();

    }

    /**
     * Every successful conclusion passes through here. External id "abc" gives the token "E_abc",
     * which is set before sendIdentifyEvent reads it.
     */
    @Override
    protected void concludeFlow()
    {
        getNewtonStatus().setCurrentUserToken("E_" + externalId);
        sendIdentifyEvent(NewtonLoginFlowType.EXTERNAL);
        super.concludeFlow();
    }

    @Override
    protected void checkConditions() throws Exception
    {
        super.checkConditions();

        // Only null is refused; an empty id passes and yields the token "E_".
        if (externalId == null)
        {
            throw new Exception("Invalid ExternalID");
        }
    }
}
