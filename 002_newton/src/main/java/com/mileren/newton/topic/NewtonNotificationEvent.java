/*
 * Immutable value carrying the topic it belongs to; handlers call getTopic to tell events apart.
 */
package com.mileren.newton.topic;

/**
 * An event published on one topic.
 */
public class NewtonNotificationEvent {
    private final NewtonNotificationEventType topic;

    public NewtonNotificationEvent(NewtonNotificationEventType topic) {
        this.topic = topic;
    }

    public NewtonNotificationEventType getTopic() {
        return topic;
    }
}
