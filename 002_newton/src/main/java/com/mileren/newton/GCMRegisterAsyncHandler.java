/*
 * Receives the outcome of push registration. On success it stores the key with the push manager
 * and, only when the status reports no running flow, fires the internal push-registration event
 * with session id, user token and SDK version. On failure it queues a PushRegisteredEvent marked
 * false.
 */
package com.mileren.newton;

import com.mileren.newton.events.PushRegisteredEvent;
import com.mileren.newton.handler.IRegisterAsyncTaskHandler;
import com.mileren.newton.logger.Log;

/**
 * Basic class to handle the device registration over GCM
 */
public class GCMRegisterAsyncHandler implements IRegisterAsyncTaskHandler {

    private NewtonStatus newtonStatus;

    private NewtonInternalEvents internalEvents;

    private PushManager pushManager;

    private static final String logTag=GCMRegisterAsyncHandler.class.getCanonicalName();


    GCMRegisterAsyncHandler(NewtonStatus status, NewtonInternalEvents events, PushManager manager) {
        this.newtonStatus=status;
        this.internalEvents=events;
        this.pushManager=manager;
    }

    @Override
    public void onSuccess(String newtonPushkey) {

        Log.i(logTag, "registering device to GCM: SUCCESS registrationId "
                + newtonPushkey);
        pushManager.setRegistrationId(newtonPushkey);
        // When a flow is running, only the key is stored and no registration event is triggered
        // here.
        if (!newtonStatus.hasRunningFlow()) {
            internalEvents.triggerPushRegistration(
                    newtonStatus.getSessionId(),
                    newtonStatus.getCurrentUserToken(),
                    newtonStatus.getSdkVersion());
        }
    }

    @Override
    public void onFail() {
        try {
            Log.w(logTag, "registering device to GCM: FAILURE");
            PushRegisteredEvent pushRegisteredEvent= new PushRegisteredEvent(
                    false,
                    newtonStatus.getSessionId(),
                    newtonStatus.getCurrentUserToken());
            // The event is queued through the shared instance, not this object's fields. Any
            // exception from building or queueing is logged and swallowed, so onFail never throws.
            Newton.getSharedInstance().getEventQueueManager().add(pushRegisteredEvent);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }
}
