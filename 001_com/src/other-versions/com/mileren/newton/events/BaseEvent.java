/*
 * Models a tracked event with a type, an optional flow stage, a name, custom data, a UTC creation
 * timestamp and the session and user ids. The constructor reads the session and user ids once, at
 * the moment the event is created. toJson and convertEventType turn the type and flow stage into
 * strings such as "flow step". fromJson and convertEventTypeFromString read those strings back
 * into the fields. Subclasses set the type and add their own JSON fields on top of toJson.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;
import com.mileren.newton.core.SessionManager;
import com.mileren.newton.core.UserManager;
import com.mileren.newton.utils.Log;
import com.mileren.newton.utils.NewtonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseEvent {
    private static final String TAG = BaseEvent.class.getSimpleName();

    /**
     * EventFlowType only affects output when the type is FLOW.
     */
    public enum EventType {CUSTOM, TIMED, FLOW, LOGIN}
    public enum EventFlowType {BEGIN, STEP, SUCCEDED, FAILED, CANCELED}

    /**
     * Two events are equal when their names are equal, whatever their type, data or date. Any
     * other object falls back to the inherited identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BaseEvent) {
            BaseEvent otherEvent = (BaseEvent)o;
            return otherEvent.name.equals(this.name);
        } else {    // everything else
            return super.equals(o);
        }
    }

    final void setEventType(EventType eventType) { this.eventType = eventType; }
    final EventType getEventType() { return this.eventType; }

    final void setEventFlowType(EventFlowType eventFlowType) { this.eventFlowType = eventFlowType; }
    final EventFlowType getEventFlowType() { return this.eventFlowType; }

    /**
     * Only names made of letters, digits, whitespace and a few punctuation marks are accepted. For
     * example, "a/b" is rejected: an error is logged and the current name stays as it was.
     */
    final void setName(String name) {
        if (name.matches("[A-Za-z0-9-_.,\\s]+")) {
            this.name = name;
        } else {
            String message = "Invalid chars in Event name: '" + name + "'";
            Log.e(TAG, "setName: " + message);
            RuntimeException err = new RuntimeException(message);
        }
    }
    final String getName() { return this.name; }

    final void setCustomData(SimpleObject customData) { this.customData = customData; }
    public SimpleObject getCustomData() { return this.customData; }
    /**
     * Returns true whenever a custom data object is set, even if that object holds no entries.
     */
    public boolean HasCustomData() { return (this.getCustomData() == null) ? false : true; }

    public String getCreationDate() { return creationDate; }
    final void setCreationDate(String creationDate) { this.creationDate = creationDate; }

    //--------------------------------------------------------- constructors

    public BaseEvent() { this(null); }

    public BaseEvent(String name) { this(name, null, null); }

    public BaseEvent(String name, SimpleObject customData) { this(name, customData, null); }

    /**
     * A null eventType becomes CUSTOM. The creation date, session id and user id are taken at
     * construction time, not when the event is sent. When the name is null, every field keeps its
     * null default.
     */
    public BaseEvent(String name, SimpleObject customData, EventType eventType) {
        if (name != null) {
            this.eventType = (eventType != null) ? eventType : EventType.CUSTOM;
            this.customData = customData;
            this.name = name;
            this.creationDate = NewtonUtils.GetUTCdatetimeAsString();
            this.sessionId = SessionManager.getSessionId();
            this.userId = UserManager.getId();
        } else {
            String message = "Cannot use Event with null name";
            RuntimeException err = new RuntimeException(message);
        }
    }

    //--------------------------------------------------------- members

    private EventType eventType = null;
    /**
     * Read only in convertEventType, and only when eventType is FLOW.
     */
    private EventFlowType eventFlowType = null;

    private String name = null;

    private SimpleObject customData = null;

    private String creationDate = null;
    private String sessionId = null;
    private String userId = null;

    //------------------------------------------------------------- methods

    public EventType convertEventTypeFromString(String event_type) {
        // Maps a JSON event_type back to the enum, including the "timer" that toJson writes for
        // TIMED. Every "flow ..." value becomes FLOW without restoring the flow type. An unknown
        // string gives null.
        EventType retval = null;
        if (event_type.equals("custom event")) {
            retval = EventType.CUSTOM;
        } else
        if (event_type.equals("timer heartbeat") || event_type.equals("timer")) {
            retval = EventType.TIMED;
        } else
        if (event_type.startsWith("flow ")) {
            retval = EventType.FLOW;
        } else
        if (event_type.equals("identify")) {
            retval = EventType.LOGIN;
        } else {
            RuntimeException err = new RuntimeException("type not handled!");
        }

        return retval;
    }

    /**
     * Returns the text "null" rather than a null reference when no type is set. A FLOW event with
     * no flow stage also gives "null". Example: FLOW with STEP gives "flow step", and TIMED gives
     * "timer".
     */
    public String convertEventType(){
        String retval = "null";
        if (this.eventType != null) {
            switch (this.eventType){
                case CUSTOM:
                    retval = "custom event";
                    break;
                case TIMED:
                    retval = "timer";
                    break;
                case LOGIN:
                    retval = "identify";
                    break;
                case FLOW:
                    if (this.eventFlowType != null) {
                        switch (this.eventFlowType){
                            case BEGIN:
                                retval = "flow start";
                                break;
                            case STEP:
                                retval = "flow step";
                                break;
                            case SUCCEDED:
                                retval = "flow succeeded";
                                break;
                            case CANCELED:
                                retval = "flow canceled";
                                break;
                            case FAILED:
                                retval = "flow failed";
                                break;
                        }
                    }
                    break;
            }
        }
        return retval;
    }

    /**
     * Gives a short one-line summary of the event type, name and creation date, which FlowEvent
     * extends.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("event_type=").append(this.convertEventType())
                .append(", name=").append(this.name)
                .append(", creation_date=").append(this.getCreationDate());
        return sb.toString();
    }

    /**
     * The base fields go in one try block and custom data in a second, so a failure on a base
     * field does not drop the custom data. Under org.json, putting a null value removes the key,
     * so a missing session or user id is simply left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("event_type", this.convertEventType());
            json.put("name", this.name);
            json.put("creation_date", this.getCreationDate());
            json.put("session_id", this.sessionId);
            json.put("user_id", this.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // custom_data obj
        if (this.HasCustomData()) {
            // The custom data is copied through its map form into a nested JSON object.
            JSONObject customDataJson = new JSONObject(this.getCustomData().toMap());
            try {
                json.put("custom_data", customDataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * If the text does not parse, the stack trace is printed and the event is left unchanged.
     */
    public void fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            fromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getString throws when a key is missing, and the catch stops the reading partway. For
     * example, without "session_id" the type, name and date are updated, but the session id, user
     * id and custom data keep their old values. The flow stage is never restored from JSON.
     */
    public void fromJson(JSONObject json) {
        try {
            this.eventType = this.convertEventTypeFromString(json.getString("event_type"));
            this.name = json.getString("name");
            this.creationDate = json.getString("creation_date");
            this.sessionId = json.getString("session_id");
            this.userId = json.getString("user_id");

            if (json.has("custom_data")) {
                // The custom data is read as its string form and then rebuilt through
                // SimpleObject.
                this.customData = SimpleObject.fromJSONObject( json.getString("custom_data"));
            }
        } catch (Exception e) {
            Log.e(TAG, "fromJson: json=" + json.toString());
            e.printStackTrace();
        }

        // custom_data obj
        if (this.HasCustomData()) {
            // The rebuilt custom data is written back into the JSON object that was passed in, so
            // the caller's object changes.
            JSONObject customDataJson = new JSONObject(this.getCustomData().toMap());
            try {
                json.put("custom_data", customDataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The copy is built through the name-only constructor. As a result its type is CUSTOM and its
     * session and user ids are read again from the managers. The creation date and flow stage are
     * copied, and the custom data object is shared with the original rather than duplicated.
     */
    @Override
    protected BaseEvent clone() {
        BaseEvent retval = new BaseEvent(this.name);
        retval.setCreationDate(this.getCreationDate());
        retval.setCustomData(this.getCustomData());
        retval.setEventFlowType(this.getEventFlowType());
        return retval;
    }
}
