/*
 * Serves as the common base for SDK events. It holds the name, type, optional custom data,
 * creation time, session id and user id, validates them at construction, and serializes them to
 * JSON. Subclasses call a constructor, may then change the type or flow status, and override
 * toJson to add or remove keys on the base object. Creation times come from a shared synchronized
 * counter, so events made in the same millisecond still get distinct times. Constructors throw on
 * an invalid name, on oversized custom data, or on a null session or user id.
 */
package com.mileren.newton.events;

import com.mileren.newton.NewtonUtils;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.logger.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseEvent {

    private static final String logTag = BaseEvent.class.getCanonicalName();

	/**
	 * The EventType chooses the event_type string in convertEventType, and FLOW also depends on
	 * the FlowStatus.
	 */
	protected enum EventType { CUSTOM, TIMED, FLOW, IDENTIFY, SESSION_START, LOGOUT, PUSH_REGISTERED, PUSH_EVENT, RANKING, ABTEST, ATTACHSESSION }
	enum FlowStatus { BEGIN , STEP, SUCCEDED, FAILED, CANCELED }
	enum TimerState{UNKNOWN, START, STOP, BEAT}
	private String eventName = null;
	private SimpleObject customData = null;
	private EventType eventType = null;
	private FlowStatus flowStatus = null;
	private long creationDate = 0;
	private String sessionId = null;
	private String userId = null;

	/**
	 * These are JSON key names shared with the subclasses' toJson overrides.
	 */
	public final static String eventTypeTagName = "event_type";
	public final static String nameTagName = "name";
	public final static String creationDateTagName = "creation_date";
	public final static String sessionIdTagName = "session_id";
    public final static String userIdTagName = "user_id";
	public final static String customDataTagName = "custom_data";
    public final static String loginTypeTagName = "login_type";
    public final static String logoutTypeTagName = "logout_type";
    public final static String pushTypeTagName = "push_type";
	public final static String flowIdTagName = "flow_id";
	public final static String pushIdTagName = "push_id";
	public final static String pushActionTagName = "push_action";
	public final static String isLocalTagName = "is_local";
	public final static String startedFlowIdTagName = "started-flow-id";
    public final static String succededTagName = "succeeded";
    public final static String reasonTagName = "reason";
    public final static String timersTagName = "timers";
	public final static String periodTagName = "period";
	public final static String endTagName = "end";
	public final static String deltaTagName = "delta";
	public final static String contentIdTagName = "content_id";
	public final static String scopeTagName = "scope";
	public final static String multiplierTagName = "multiplier";
	public final static String firstStartTagName="app_installed";
	public final static String flowStartTagName ="flow-start";
	public final static String abTestTagName ="test_name";
	public final static String abClusterTagName ="cluster";
	public final static String abVarTagName ="var_name";
	public final static String abValueTagName ="value";


	protected static final String EV_NAME_TIMER_START = "timer start";
	protected static final String EV_NAME_TIMER_STOP = "timer stop";
	protected static final String EV_NAME_TIMER_HEARTBEAT = "timer heartbeat";
	protected static final String EV_NAME_ATTACH_MASTER_SESSION = "attached session";


 	public BaseEvent(String eventName, String sessionId, String currentUserToken) throws Exception {
		this (eventName,null,sessionId,currentUserToken);

	}
	public BaseEvent(String eventName, SimpleObject customData, String sessionId, String currentUserToken) throws Exception {
		// Passing a null type makes the main constructor apply CUSTOM.
		this(eventName, customData,null,sessionId,currentUserToken);

    }
	public BaseEvent(String eventName, SimpleObject customData, EventType eventType,String sessionId, String currentUserToken) throws Exception {
		// The order of steps matters. A bad name or oversized custom data throws before
		// nextCreationDate runs. A null session or user id throws after it, by which point a
		// timestamp has already been used.
		this.setName(eventName);
		this.setEventType(eventType==null ? EventType.CUSTOM:eventType);
        this.setCustomData(customData);
        // creation_date holds wall-clock milliseconds taken at construction, formatted as UTC in
        // JSON. It is also the event's key in the queue, so each event gets its own.
        this.setCreationDate(nextCreationDate());
		this.setSessionId(sessionId);
		this.setUserId(currentUserToken);
	}

	private static long lastCreationDate = 0;

	/**
	 * The current time, moved on by a millisecond when an earlier event already took it, since the
	 * queue refuses a second event under the same key.
	 */
	private static synchronized long nextCreationDate() {
		// Example: two events created while the clock reads 1000 get 1000 and 1001. If the clock
		// then reads 995, the next event still gets 1002. Values therefore strictly increase
		// across all events in the process.
		lastCreationDate = Math.max(System.currentTimeMillis(), lastCreationDate + 1);
		return lastCreationDate;
	}

	private void setSessionId(String sessionId) throws Exception {
		if(sessionId == null)
			throw new Exception("Invalid sessionId while creating Event");

		this.sessionId = sessionId;
	}

	protected EventType getType() {
		return eventType;
	}

	protected String convertEventType() {
		// The string "null" is returned for a null type, which is logged, and for FLOW with no
		// status set, which is not.
		String typeName = "null";
		if (eventType != null) {
            switch (eventType) {
				case CUSTOM:
					typeName = "custom event";
					break;
				case FLOW:
					if (getFlowStatus() != null) {
						switch (getFlowStatus()) {
							case BEGIN:
								typeName = "flow start";
								break;
							case STEP:
								typeName = "flow step";
								break;
							case SUCCEDED:
								typeName = "flow succeeded";
								break;
							case FAILED:
								typeName = "flow failed";
								break;
							case CANCELED:
								typeName = "flow canceled";
								break;
							default:
								Log.e(logTag, "convertEventType(): invalid flow type");
								typeName = "null";
								break;
						}
					}
					break;
				case TIMED:
					typeName = "timer";
					break;
				case IDENTIFY:
					typeName = "identify";
					break;
				case LOGOUT:
					typeName = "logout";
					break;
				case PUSH_REGISTERED:
					typeName = "push registered";
					break;
                case PUSH_EVENT:
                    typeName = "push event";
                    break;
				case SESSION_START:
					typeName = "start session";
					break;
				case RANKING:
					typeName = "rank content";
					break;
				case ABTEST:
					typeName = "abtest";
					break;
				case ATTACHSESSION:
					typeName = "attached session";
					break;
				default:
					typeName = "null";
					break;
			}
		} else {
			Log.e(logTag, "convertEventType(): this.type() returned null");
		}
		return typeName ;
	}

	@Override
	public String toString() {
        // The locale affects only formatting here, and the creation date is printed as raw
        // milliseconds.
        return String.format(Locale.UK, "%s=%s, %s=%s, %s=%s",
				BaseEvent.eventTypeTagName, convertEventType(),
                BaseEvent.nameTagName, getName(),
                BaseEvent.creationDateTagName, getCreationDate());
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(BaseEvent.eventTypeTagName, convertEventType());
			json.put(BaseEvent.nameTagName, getName());
			// JSON uses the UTC string from NewtonUtils, while toString prints the raw millisecond
			// value.
			json.put(BaseEvent.creationDateTagName, getCreationDateAsString());
			json.put(BaseEvent.sessionIdTagName, sessionId);
            json.put(BaseEvent.userIdTagName, getUserId());
			if (HasCustomData()) {
				// Subclasses such as ABEvent may overwrite this key after calling super.
				json.put(BaseEvent.customDataTagName, new JSONObject(getCustomData().toMap()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	void setUserId(String userId) throws Exception{
		if(userId == null)
			throw new Exception("Invalid userId while creating Event");

		this.userId = userId;
	}

	String getUserId() {
		return userId;
	}

	void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	void setFlowStatus(FlowStatus flowStatus) {
	    this.flowStatus = flowStatus;
	}

	FlowStatus getFlowStatus() { return this.flowStatus; }

	private boolean isValidName(String name) {
		// Names must be 1 to 32 letters, digits, underscores or hyphens. "my_event-1" passes,
		// "timer start" fails on the space, and an empty string fails. A null name is rejected
		// without calling matches.
		String pattern = "^[\\w-]{1,32}$";
		boolean matched = false;
		if (name != null) {
			matched = name.matches(pattern);
		}
		return matched;
	}

	void setName(String eventName) throws Exception {
		if (isValidName(eventName)) {
			this.eventName = eventName;
		} else {
			String errMsg = "Invalid chars in: '" + eventName + "'";
			Log.e(logTag, "setName: " + errMsg);
			throw new Exception(errMsg);
		}
	}

    public String getName() {
        return eventName;
    }

    public void setCustomData(SimpleObject customData) throws Exception {
		// The limit is 10240 as measured by getBytesOfStringProperties, and exactly 10240 is still
		// accepted. A null customData is allowed and means none.
		if (customData != null && customData.getBytesOfStringProperties() > 10240) {
			Log.w(logTag, "Exceeded custom data size:" + customData);
			throw new Exception("Exceeded custom data size.");
		} 
        this.customData = customData;
    }

    public SimpleObject getCustomData() { return this.customData; }

    public boolean HasCustomData() {
		if (this.getCustomData()!=null)
			return true;
		else
			return false;
	}

    public String getCreationDateAsString(){ return NewtonUtils.GetUTCdatetimeAsString(this.creationDate);}
    long getCreationDate() { return this.creationDate;  }
    void setCreationDate(long creationDate) { this.creationDate = creationDate; }

	@Override
    public boolean equals(Object that) {
        if (that instanceof BaseEvent) {
			BaseEvent thatEvent = (BaseEvent) that;
            // Equality compares names only, so two events with the same name but different data or
            // times are equal. Anything that is not a BaseEvent falls back to identity.
            return thatEvent.getName().equals(this.eventName);
        } else {
            return super.equals(that);
        }
    }
}
