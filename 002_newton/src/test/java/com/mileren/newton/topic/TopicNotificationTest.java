package com.mileren.newton.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TopicNotificationTest {

    @Test
    public void aPublishedEventReachesItsTopicsListenersUntilTheyUnsubscribe() throws Exception {
        NewtonNotificationManager topics = NewtonNotificationManager.instance();
        List<NewtonNotificationEvent> received = new ArrayList<>();
        NewtonNotificationListener listener = new NewtonNotificationListener() {
            @Override
            public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
                received.add(event);
            }
        };
        topics.subscribe(NewtonNotificationEventType.LOGOUT, listener);
        NewtonNotificationEvent logout = new NewtonNotificationEvent(NewtonNotificationEventType.LOGOUT);
        topics.publish(new NewtonNotificationEvent(NewtonNotificationEventType.PUSH_REGISTRATION));
        topics.publish(logout);
        assertEquals(List.of(logout), received);

        topics.unsubscribe(NewtonNotificationEventType.LOGOUT, listener);
        topics.publish(logout);
        assertEquals(1, received.size());
        try {
            topics.subscribe(NewtonNotificationEventType.LOGOUT, null);
            fail("a null listener must be refused");
        } catch (NewtonNotificationException expected) {
        }
    }

    @Test
    public void listenersThatUnsubscribeWhileAnEventIsDeliveredAllReceiveIt() throws Exception {
        NewtonNotificationManager topics = NewtonNotificationManager.instance();
        List<NewtonNotificationListener> received = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            topics.subscribe(NewtonNotificationEventType.PUSH_REGISTRATION, new NewtonNotificationListener() {
                @Override
                public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
                    received.add(this);
                    try {
                        topics.unsubscribe(event.getTopic(), this);
                    } catch (NewtonNotificationException e) {
                        throw new AssertionError(e);
                    }
                }
            });
        }
        topics.publish(new NewtonNotificationEvent(NewtonNotificationEventType.PUSH_REGISTRATION));
        assertEquals(2, received.size());
    }
}
