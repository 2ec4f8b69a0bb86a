/*
 * Tracks one user flow at a time and turns Begin, Step, Success, Fail and Cancel calls into
 * FlowEvent objects put on the shared EventQueueManager. The active flow id is not kept in a field
 * but stored through PreferenceManager under a fixed file name and key, and an empty value means
 * no flow is active. Begin writes the id, and Step copies it onto each event. Success, Fail and
 * Cancel copy it and then clear it, so those four calls throw unless a flow was begun first.
 */
package com.mileren.newton.events;

import android.content.Context;

import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.configurations.PreferenceManager;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import org.json.JSONObject;

public class FlowEventManager {

    static private final String TAG = FlowEventManager.class.getCanonicalName();
    static private String flowDataKey = "FLOW_DATA_BEGIN";
    static private String prefFileName = "preffile";
    private Context context = null;
    private EventQueueManager queueManager = null;

    public FlowEventManager(Context ctx, EventQueueManager eventQueueManagerRef) throws Exception {

            // A null ctx fails the instanceof test, so a null for either argument throws instead
            // of leaving a half-built manager.
            if (ctx instanceof Context)
                context = ctx;
            else
                throw new Exception("Invalid context!");

            if(eventQueueManagerRef!=null)
                queueManager = eventQueueManagerRef;
            else
                throw new Exception("EventQueueManager must not be null");
    }

    public void Begin(FlowEvent event, NewtonStatus status) throws Exception {

            event.setFlowStatus(BaseEvent.FlowStatus.BEGIN);

            if (!hasActiveFlow()) {
                Log.v(TAG, "Begin");
                Log.v(TAG, event.toString());
                setFlowId(context, event.getFlowId());
                queueManager.add(event);
            } else {
                // Beginning while a flow is active does not throw: the old flow is closed with a
                // FAILED flow-start event and the new one starts.
                Log.w(TAG, "Begin: found a flow already active. Dump: " + event.toString());

                event.refreshFlowId();
                SimpleObject flowdata = null;
                try {

                    JSONObject jobj = new JSONObject();
                    jobj.put("started-flow-id", event.getFlowId());

                    flowdata = SimpleObject.fromJSONObject(jobj);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //forces the failure of the currently active flow
                FlowEvent errEvent = null;
                try {
                    errEvent = new FlowEvent("flow-start", flowdata, status.getSessionId(), status.getCurrentUserToken());
                    errEvent.setFlowStatus(BaseEvent.FlowStatus.FAILED);
                    // Must be read before setFlowId below overwrites the stored id, or the failure
                    // would carry the new flow's id.
                    errEvent.setFlowId(getFlowId(context));//the previously started flow id
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                setFlowId(context, event.getFlowId());
                // The failure is queued ahead of the new BEGIN event so the old flow ends first in
                // queue order.
                queueManager.add(errEvent);
                queueManager.add(event);
            }
    }


    public void Step(FlowEvent event) throws Exception {
        event.setFlowStatus(BaseEvent.FlowStatus.STEP);
        ensureActiveFlow();
        event.setFlowId(getFlowId(context));
        queueManager.add(event);
    }


    public void Success(FlowEvent event) throws Exception {
        ensureActiveFlow();
        event.setFlowStatus(BaseEvent.FlowStatus.SUCCEDED);
        event.setFlowId(getFlowId(context));
        // The id is copied onto the event before it is cleared; swapping the two calls would send
        // an empty flow id.
        resetFlowId(context);
        queueManager.add(event);
    }

    public void Fail(FlowEvent event) throws Exception {
        ensureActiveFlow();
        event.setFlowStatus(BaseEvent.FlowStatus.FAILED);
        event.setFlowId(getFlowId(context));
        resetFlowId(context);
        queueManager.add(event);
    }


    public void Cancel(FlowEvent event) throws Exception {
        ensureActiveFlow();
        event.setFlowStatus(BaseEvent.FlowStatus.CANCELED);
        event.setFlowId(getFlowId(context));
        resetFlowId(context);
        queueManager.add(event);
    }

    private void ensureActiveFlow() throws Exception {
        if (!hasActiveFlow())
            throw new Exception("No active flow found.");
    }

    public boolean hasActiveFlow() {
        String val = getFlowId(context);
        // Both null and the empty string written by resetFlowId count as no active flow.
        return val != null && val.length() > 0;
    }

    public String getActiveFlowName() {
        return getFlowId(context);
    }

    private void setFlowId(Context ctx, String flow) {
        PreferenceManager.setStringValue(ctx, prefFileName, flowDataKey, flow);
    }

    private String getFlowId(Context ctx) {
        return PreferenceManager.getStringValue(ctx, prefFileName, flowDataKey);
    }

    public void resetFlowId(Context ctx) {
        setFlowId(ctx, "");
    }

}
