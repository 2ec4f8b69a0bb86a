/*
 * Keeps, for each notification event type, the set of listeners subscribed to it, and serves the
 * manager's publish, subscribe and unsubscribe calls. All three methods lock on the same map
 * object, so reads and changes from different threads never interleave, and each logs start and
 * end lines to standard output.
 */
package com.mileren.newton.topic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class NewtonNotificationListenersMap
{
	/**
	 * A topic gets its set on first subscribe, and that set stays in the map, possibly empty,
	 * after its last listener is removed.
	 */
	private HashMap<NewtonNotificationEventType, Collection<NewtonNotificationListener> > map = new HashMap<NewtonNotificationEventType, Collection<NewtonNotificationListener> >();

	NewtonNotificationListenersMap()
	{

	}

	/**
	 * Returns a copy of the topic's listeners, taken under the lock, so a listener may subscribe
	 * or unsubscribe while the copy is iterated. A topic with no listeners gives an empty list.
	 */
	Collection<NewtonNotificationListener> getListenersForTopic(NewtonNotificationEventType topic)
	{
		synchronized(map)
		{
			System.out.println("GET START: " + topic.name());
			
			Collection<NewtonNotificationListener> listeners = new ArrayList<NewtonNotificationListener>();
	
			if(map.containsKey(topic))
			{
				listeners.addAll(map.get(topic));
			}
			
			System.out.println("GET: " + topic.name() + "  #" + listeners.size());
			
			return listeners;
		}
	}

	void setListenerForTopic(NewtonNotificationEventType topic, NewtonNotificationListener subscriber)
	{
		synchronized(map)
		{
			System.out.println("SET START: " + topic.name() + "->" + subscriber.hashCode());
			
			// The sets are HashSets, so subscribing a listener equal to one already held leaves a
			// single entry, notified once per publish.
			if( false == map.containsKey(topic))
			{
				map.put(topic, new HashSet<NewtonNotificationListener>());
			}

			map.get(topic).add(subscriber);
			
			System.out.println("SET: " + topic.name() + "->" + subscriber.hashCode());
		}
	}

	void unsetListenerForTopic(NewtonNotificationEventType topic, NewtonNotificationListener subscriber)
	{
		synchronized(map)
		{
			System.out.println("UNSET START: " + topic.name() + "->" + subscriber.hashCode());
			
			// Removing a listener that was never subscribed, or from an unknown topic, changes
			// nothing and prints only the START line.
			if(map.containsKey(topic) && map.get(topic).contains(subscriber))
			{
				map.get(topic).remove(subscriber);
				
				System.out.println("UNSET: " + topic.name() + "->" + subscriber.hashCode());
			}
		}
	}
}
