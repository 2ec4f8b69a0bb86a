package com.mileren.newton.topic;

/**
 * Thrown when a null listener is subscribed or unsubscribed.
 */
public class NewtonNotificationException extends Exception {
}
