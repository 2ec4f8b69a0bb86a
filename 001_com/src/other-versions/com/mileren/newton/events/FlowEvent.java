/*
 * Adds a flow id to a BaseEvent so that the stages of one flow can be linked together. The id is
 * an MD5 hash of the current time to the millisecond joined with the process id. It is generated
 * in the constructor and can be regenerated through refreshFlowId. toString, toJson and clone each
 * carry the flow id along with the base fields.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;
import com.mileren.newton.utils.NewtonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowEvent extends BaseEvent {
    private static final String TAG = FlowEvent.class.getSimpleName();

    //--------------------------------------------------------- constructors

    public FlowEvent(String name) { this(name, null, null); }

    public FlowEvent(String name, SimpleObject customData) { this(name, customData, EventType.FLOW); }

    /**
     * The type defaults to FLOW. The base constructor stores the name without checking it, so
     * setName runs again here to validate it; an invalid name is logged and left as stored.
     */
    public FlowEvent(String name, SimpleObject customData, EventType customChildType) {
        super(name, customData, customChildType);
        this.setEventType( (customChildType != null) ? customChildType : EventType.FLOW );
        this.setCustomData(customData);
        this.setName(name);

        this.setFlowId(this.generateFlowId());
    }

    //--------------------------------------------------------- members

    private String flowId = "";

    //--------------------------------------------------------- methods

    public void setFlowId(String flowId) { this.flowId = flowId; }
    public String getFlowId() { return flowId; }
    /**
     * FlowEventManager.Begin calls this so that a new flow gets an id different from the one it
     * cancels.
     */
    public void refreshFlowId() { this.setFlowId(this.generateFlowId()); }

    //--------------------------------------------------------- helpers

    // md5 of the current timestamp joined with the process id
    private String generateFlowId() {
        // The pattern yields digits plus a millisecond part, and the fixed locale keeps the digit
        // format the same on every device. The input is the timestamp, a dot, then the process id,
        // for example the timestamp followed by ".1234". Two flows created in the same millisecond
        // in the same process therefore get the same id.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.ITALY);
        String datetimeStr = df.format(new Date());
        int pid = android.os.Process.myPid();
        String flowId_ = datetimeStr + "." + pid;

        return NewtonUtils.md5(flowId_);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(); sb.append(super.toString())
                .append(", flow_id=").append(this.getFlowId());
        return sb.toString();
    }

    /**
     * Adds flow_id to the base JSON; an empty id is written as "".
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("flow_id", this.getFlowId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The constructor makes a fresh id for the copy, which is then replaced with the original's
     * id. The type comes out as FLOW and the custom data object is shared.
     */
    @Override
    protected FlowEvent clone() {
        FlowEvent retval = new FlowEvent(this.getName());
        retval.setCreationDate(this.getCreationDate());
        retval.setCustomData(this.getCustomData());
        retval.setEventFlowType(this.getEventFlowType());
        retval.setFlowId(this.getFlowId());
        return retval;
    }

}
