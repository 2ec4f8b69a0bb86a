/*
 * Subscribers extend this class and receive each delivered event in its one abstract method.
 */
package com.mileren.newton.topic;

/**
 * Subscriber of a topic: NewtonNotificationManager hands it each event published on that topic.
 */
public abstract class NewtonNotificationListener {

    public abstract void handleTopicNotificationEvent(NewtonNotificationEvent event);
}
