/*
 * Test thread that subscribes a new LogoutListenerExtended to LOGOUT, up to 1000 times.
 */
package com.mileren.newton.topic;

import com.mileren.newton.topic.listener.LogoutListenerExtended;

class ThreadSubscribeRandomized extends Thread 
{
    public ThreadSubscribeRandomized(String name) 
    {
        super(name);
    }
    
    public void run() 
    {
        try 
        {
        	for(int i = 0; i < 1000; i++)
        	{
	        	NewtonNotificationManager.instance().subscribe(NewtonNotificationEventType.LOGOUT, new LogoutListenerExtended());
	        	// Pauses 0 to 999 ms; any exception, including an interrupt, ends the loop
	        	// silently.
	        	Thread.sleep((long)(Math.random() * 1000));
        	}

        } catch (Exception e) {}
    }
}
