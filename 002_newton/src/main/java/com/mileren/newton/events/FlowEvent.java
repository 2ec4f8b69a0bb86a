/*
 * Holds one step of a multi-step flow and adds a flow_id to both the JSON and toString. The id is
 * produced by NewtonUtils.sha256 from the current local time to the millisecond plus the process
 * id. It is set at construction and can be replaced through refreshFlowId or setFlowId. The type
 * defaults to FLOW, but FlowStatus must be set separately for convertEventType to give a "flow
 * ..." string.
 */
package com.mileren.newton.events;

import com.mileren.newton.NewtonUtils;
import com.mileren.newton.SimpleObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowEvent extends BaseEvent {

    private static final String logTag = FlowEvent.class.getCanonicalName();
    private String flowId = "";

    public FlowEvent(String eventName, SimpleObject customData, String sessionId, String currentUserToken)
            throws Exception {
        this(eventName, customData, EventType.FLOW, sessionId, currentUserToken);
    }

    public FlowEvent(String eventName, SimpleObject customData, EventType eventType, String sessionId, String currentUserToken) throws Exception {
        super(eventName, customData, eventType, sessionId, currentUserToken);
        // Super turned a null type into CUSTOM, and this line replaces that with FLOW.
        this.setEventType(eventType==null? EventType.FLOW : eventType);
        setFlowId(generateFlowId());
    }

    void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    String getFlowId() {
        return flowId;
    }

    void refreshFlowId(){
        setFlowId(generateFlowId());
    }

    private final String generateFlowId() {
        // The pattern gives 14 date-time digits, a dot and 3 millisecond digits in the default
        // time zone, and ".<pid>" is appended before hashing. The locale only fixes the digit
        // format.
        String strDate = (new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.ITALY))
                .format(new Date());
        return NewtonUtils.sha256(strDate + "." + android.os.Process.myPid());
    }

    @Override
    public String toString() {
        return super.toString() + ", " + BaseEvent.flowIdTagName + "=" + getFlowId() ;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // flow_id is added on top of the base keys, and the name key is kept, unlike in
            // ABEvent and AttachSession.
            json.put(BaseEvent.flowIdTagName, getFlowId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
