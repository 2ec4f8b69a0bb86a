/*
 * Creates events whose type is CUSTOM unless the caller passes another type, with optional custom
 * data.
 */
package com.mileren.newton.events;

import com.mileren.newton.SimpleObject;

public class CustomEvent extends BaseEvent {

    //--------------------------------------------------------- constructors

    public CustomEvent(String name) { this(name, null, null); }

    public CustomEvent(String name, SimpleObject customData) { this(name, customData, EventType.CUSTOM); }

    public CustomEvent(String name, SimpleObject customData, EventType customChildType) {
        super(name, customData, customChildType);
        // With a null type, both the base constructor and this line pick CUSTOM; a type that is
        // given, such as TIMED, is kept.
        this.setEventType( (customChildType != null) ? customChildType : EventType.CUSTOM );
        this.setCustomData(customData);
    }

}
