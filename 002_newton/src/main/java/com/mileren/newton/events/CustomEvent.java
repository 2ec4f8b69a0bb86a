/*
 * Plain named event whose type defaults to CUSTOM. A caller can pass another EventType to the
 * second constructor, and a null type also becomes CUSTOM.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;

public class CustomEvent extends BaseEvent {

	public CustomEvent(String eventName, SimpleObject customData,String sessionId, String currentUserToken) throws Exception {
		this(eventName,customData,EventType.CUSTOM,sessionId,currentUserToken);
	}

	public CustomEvent(String eventName, SimpleObject customData, EventType eventType, String sessionId, String currentUserToken) throws Exception {
        super(eventName, customData, eventType,sessionId,currentUserToken);
		// Applies the same null-to-CUSTOM rule as BaseEvent's constructor, so the resulting type
		// is the same.
		this.setEventType(eventType==null? EventType.CUSTOM : eventType);
	}

}
