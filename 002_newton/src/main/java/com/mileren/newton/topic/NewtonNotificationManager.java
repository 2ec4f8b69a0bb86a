/*
 * Process-wide publish/subscribe hub: instance() hands out one shared manager whose listener map
 * routes each published event to the listeners of that event's topic, and null subscribers are
 * refused with NewtonNotificationException.
 */
package com.mileren.newton.topic;

import java.util.Collection;

public class NewtonNotificationManager {
	private NewtonNotificationListenersMap listeners = new NewtonNotificationListenersMap();
    private static NewtonNotificationManager singleton = null;
    
    
	/**
	 * Synchronized so that concurrent first calls still create only one manager.
	 */
	public static synchronized NewtonNotificationManager instance()
	{
		if(singleton == null)
		{
			singleton = new NewtonNotificationManager();
		}
		
		return singleton;
	}
	
	public void publish(NewtonNotificationEvent event) 
	{
		// Loops over a copy of the listeners, so a handler may subscribe or unsubscribe during the
		// loop; handlers run one after another on the caller's thread.
		for(NewtonNotificationListener t : listeners.getListenersForTopic(event.getTopic()))
		{
			t.handleTopicNotificationEvent(event);
		}
	}
	

	public void subscribe(NewtonNotificationEventType topic, NewtonNotificationListener subscriber) throws NewtonNotificationException 
	{
		if(subscriber != null)
		{
			listeners.setListenerForTopic(topic, subscriber);
		}
		else
		{
			throw new NewtonNotificationException();
		}
	}
	
	public void unsubscribe(NewtonNotificationEventType topic, NewtonNotificationListener subscriber) throws NewtonNotificationException 
	{
		if(subscriber!= null) 
		{
			listeners.unsetListenerForTopic(topic, subscriber);
		}
		else
		{
			throw new NewtonNotificationException();
		}
	}

	Collection<NewtonNotificationListener> getAllListener(NewtonNotificationEventType topic)
	{
		return listeners.getListenersForTopic(topic);
	}
}
