/*
 * Listener that prints its own runtime class name and the received event's topic name, each
 * followed by CR, LF and a tab.
 */
package com.mileren.newton.topic.listener;

import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationListener;

public class LogoutListenerExtended extends NewtonNotificationListener 
{
	
	@Override
	public void handleTopicNotificationEvent(NewtonNotificationEvent event)
	{
		System.out.println
		(
			new StringBuilder()
			.append(this.getClass().getName())
			.append("\r\n\t")
			.append("event: ")
			.append(event.getTopic().name())
			.append("\r\n\t")
			.toString()
		);
	}
}
