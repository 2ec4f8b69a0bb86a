/*
 * Test thread that, up to 1000 times, removes one LOGOUT listener picked from a snapshot of the
 * current subscribers.
 */
package com.mileren.newton.topic;

import java.util.Collection;

class ThreadUnSubscribeRandomized extends Thread 
{
    public ThreadUnSubscribeRandomized(String name) 
    {
        super(name);
    }
    
    public void run() 
    {
        try 
        {
        	for(int i = 0; i < 1000; i++)
        	{
        		Collection<NewtonNotificationListener> listeners = NewtonNotificationManager.instance().getAllListener(NewtonNotificationEventType.LOGOUT);
	        	// With no LOGOUT listeners, next() throws NoSuchElementException and the catch
	        	// below stops the loop without notice.
	        	NewtonNotificationManager.instance().unsubscribe(NewtonNotificationEventType.LOGOUT, listeners.iterator().next());
	        	Thread.sleep((long)(Math.random() * 1000));
        	}
        } catch (Exception e) {}
    }
}
