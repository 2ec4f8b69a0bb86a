/*
 * Fixed set of topics an event can carry.
 */
package com.mileren.newton.topic;

/**
 * The topics that listeners subscribe to.
 */
public enum NewtonNotificationEventType {
    LOGOUT,
    PUSH_REGISTRATION
}
