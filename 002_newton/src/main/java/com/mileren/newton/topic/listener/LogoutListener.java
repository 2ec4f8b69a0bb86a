/*
 * Listener that, for any topic it is subscribed to, prints its runtime class name and the event's
 * topic name, each followed by CR, LF and a tab.
 */
package com.mileren.newton.topic.listener;

import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationListener;

public class LogoutListener extends NewtonNotificationListener 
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
