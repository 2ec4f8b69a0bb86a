/*
 * Test thread that publishes two LOGOUT events and then one PUSH_REGISTRATION event through the
 * shared manager; each publish returns only after every listener of that topic has handled it.
 */
package com.mileren.newton.topic;

import com.mileren.newton.SimpleObject;

class ThreadTestPublisher extends Thread 
{
    public ThreadTestPublisher(String name) 
    {
        super(name);
    }

    @Override
	public void run() 
    {
        try 
        {
    		NewtonNotificationEvent logoutEvent = new NewtonNotificationEvent(NewtonNotificationEventType.LOGOUT);
        	NewtonNotificationManager.instance().publish(logoutEvent);
        	
        	NewtonNotificationEvent logoutEvent2 = new NewtonNotificationEvent(NewtonNotificationEventType.LOGOUT);
        	SimpleObject s_obj = new SimpleObject();
        	s_obj.setBool("boolProp", true);
        	NewtonNotificationManager.instance().publish(logoutEvent2);
        	
        	// Only listeners subscribed to PUSH_REGISTRATION receive this event; LOGOUT listeners
        	// are not called.
        	NewtonNotificationEvent pushEvent = new NewtonNotificationEvent(NewtonNotificationEventType.PUSH_REGISTRATION);
        	NewtonNotificationManager.instance().publish(pushEvent);
        } 
        catch (Exception e){ e.printStackTrace(); }
    }
}
