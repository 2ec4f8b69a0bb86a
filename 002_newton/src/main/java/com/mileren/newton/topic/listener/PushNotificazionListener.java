/*
 * Listener that, on each event, prints the name of its runtime class and the event's topic name,
 * with CR, LF and a tab after each.
 */
package com.mileren.newton.topic.listener;

import com.mileren.newton.topic.NewtonNotificationEvent;
import com.mileren.newton.topic.NewtonNotificationListener;

public class PushNotificazionListener extends NewtonNotificationListener {
	
	@Override
	public void handleTopicNotificationEvent(NewtonNotificationEvent event) {
		
		System.out.println(
		        new StringBuilder().
		        		append(this.getClass().getName())
		        		.append("\r\n\t")
		        		.append("event: ").append(event.getTopic().name())
		        		.append("\r\n\t")
		        		.toString()
		);
	}

}
