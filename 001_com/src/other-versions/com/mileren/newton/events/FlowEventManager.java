/*
 * Runs the lifecycle of a single active flow: begin, step, then success, fail or cancel. The
 * active flow's id is kept in SharedPreferences through PreferenceManager, so every instance
 * shares it and it outlasts the process. Each stage method marks the event, sets its id to the
 * stored one, and then calls the optional listener. Success, Fail and Cancel end the flow by
 * storing "", which reads back as null. Beginning a new flow while one is active first reports the
 * old flow as canceled.
 */
package com.mileren.newton.events;

import android.content.Context;

import com.mileren.newton.configurations.PreferenceManager;

public class FlowEventManager {
    private final static String TAG = FlowEventManager.class.getSimpleName();
    /**
     * With a null context, every preference read returns null, so hasActiveFlow is always false.
     */
    private Context context = null;
    private IFlowEventManager callback = null;

    /**
     * A static file and key mean only one flow can be active at a time across all instances.
     */
    private static String preferenceFile = "preffile";
    private static String flowDataKey = "FLOW_DATA_BEGIN";

    //--------------------------------------------------------- constructors

    public FlowEventManager(Context context, IFlowEventManager callback) {
        // The instanceof check is false only for null. In that case the context and callback stay
        // null.
        if (context instanceof Context) {
            this.context = context;
            this.callback = callback;
        } else {
            String message = "Invalid context in FlowEventManager!";
            RuntimeException err = new RuntimeException(message);
        }
    }

    //--------------------------------------------------------- methods

    public void Begin(FlowEvent flowEvent) {
        // The stage is set to BEGIN before the check, so it happens in both branches.
        flowEvent.setEventFlowType(BaseEvent.EventFlowType.BEGIN);

        if (!this.hasActiveFlow()) {
            // Storing the id is what makes hasActiveFlow true for the calls that follow.
            saveFlowId(context, flowEvent.getFlowId()); // store the active flow id

            if (callback != null) callback.onFlowBegun(flowEvent);
        } else {
            // if it exists, Cancel the other active event
            FlowEvent cancelEvent = flowEvent.clone();
            // The cancel copy uses the new event's name and data but the previously stored id.
            // That way the old flow is ended under its own id.
            cancelEvent.setEventFlowType(BaseEvent.EventFlowType.CANCELED);
            cancelEvent.setFlowId(FlowEventManager.loadFlowId(context));

            // then start a new event
            flowEvent.refreshFlowId();
            // The new flow takes a fresh id, not the one it shared with the copy before the
            // refresh.
            saveFlowId(context, flowEvent.getFlowId());

            if (callback != null) {
                // The cancel is reported before the new begin, and both calls happen only when a
                // callback is set.
                callback.onFlowCanceled(cancelEvent);
                callback.onFlowBegun(flowEvent);
            }
        }
    }

    /**
     * Without an active flow, the id is cleared and no callback is made. Otherwise the step takes
     * the stored id.
     */
    public void Step(FlowEvent flowEvent) {
        flowEvent.setEventFlowType(BaseEvent.EventFlowType.STEP);

        if (!this.hasActiveFlow()) {
            flowEvent.setFlowId(""); // remove flowId
        } else {
            flowEvent.setFlowId( FlowEventManager.loadFlowId(context));

            if (callback != null) callback.onFlowStep(flowEvent);
        }
    }

    /**
     * When no flow is active, nothing happens: the event is neither marked nor reported.
     */
    public void Success(FlowEvent flowEvent) {
        if (this.hasActiveFlow()) {
            flowEvent.setEventFlowType(BaseEvent.EventFlowType.SUCCEDED);
            flowEvent.setFlowId( FlowEventManager.loadFlowId(context));
            // Storing "" clears the active flow, because PreferenceManager reads "" as null.
            FlowEventManager.saveFlowId(context, ""); // reset

            if (callback != null) callback.onFlowSuccess(flowEvent);
        }
    }

    /**
     * Works the same way as Success but marks the event FAILED and calls onFlowFail.
     */
    public void Fail(FlowEvent flowEvent) {
        if (this.hasActiveFlow()) {
            flowEvent.setEventFlowType(BaseEvent.EventFlowType.FAILED);
            flowEvent.setFlowId( FlowEventManager.loadFlowId(context) );
            FlowEventManager.saveFlowId(context, ""); // reset

            if (callback != null) callback.onFlowFail(flowEvent);
        }
    }

    /**
     * Works the same way as Success but marks the event CANCELED and calls onFlowCanceled.
     */
    public void Cancel(FlowEvent flowEvent) {
        if (this.hasActiveFlow()) {
            flowEvent.setEventFlowType(BaseEvent.EventFlowType.CANCELED);
            flowEvent.setFlowId( FlowEventManager.loadFlowId(context) );
            FlowEventManager.saveFlowId(context, ""); // reset

            if (callback != null) callback.onFlowCanceled(flowEvent);
        }
    }

    //--------------------------------------------------------- helpers

    public boolean hasActiveFlow() {
        String flowId = FlowEventManager.loadFlowId(this.context);
        // A flow counts as active only when the stored id is non-null and not empty.
        return ( (flowId != null) && (flowId.length() > 0) ) ? true : false;
    }
    private static void saveFlowId(Context context, String flowData) {
        PreferenceManager.setStringValue(context, preferenceFile, flowDataKey, flowData);
    }
    private static String loadFlowId(Context context) {
        return PreferenceManager.getStringValue(context, preferenceFile, flowDataKey);
    }

    //--------------------------------------------------------- I/F

    public interface IFlowEventManager {
        /**
         * The listener gets each stage's event after its flow id and stage have been set.
         */
        public void onFlowBegun(FlowEvent flowEvent);
        public void onFlowStep(FlowEvent flowEvent);
        public void onFlowSuccess(FlowEvent flowEvent);
        public void onFlowFail(FlowEvent flowEvent);
        public void onFlowCanceled(FlowEvent flowEvent);
    }
}
