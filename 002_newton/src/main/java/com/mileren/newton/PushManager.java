/*
 * Handles push registration and a single scheduled local push. registerDevice verifies Google Play
 * services and then, if no registration id is held in memory, runs RegisterGCMAsyncTask with a
 * handler that receives this manager; setRegistrationId stores an id in memory. Local pushes are
 * alarms that deliver the given bundle to GcmBroadcastReceiver. Schedule, check and cancel all
 * build the same PendingIntent from the shared request code, so only one can exist at a time. Push
 * events carry the session id and user token from NewtonStatus and are queued on the shared Newton
 * instance's event queue.
 */
package com.mileren.newton;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mileren.newton.events.PushEvent;
import com.mileren.newton.interfaces.IPushCallback;
import com.mileren.newton.logger.Log;
import com.mileren.newton.push.PushObject;
import com.mileren.newton.task.RegisterGCMAsyncTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

public class PushManager {
	
	private Context context 							= null;
	private NewtonStatus status 						= null;
	private IPushCallback callback						= null;
	private String senderId								= null;
	/**
	 * The id is held only in memory, so a new manager instance starts with null and registers
	 * again.
	 */
	private String registrationId						= null;
	private NewtonInternalEvents internalEvents			= null;	
	/**
	 * This fixed request code makes all three local-push methods address the same PendingIntent,
	 * so a new schedule replaces the previous one.
	 */
	private static int requestCode						= 42;	
	private static final String logTag 					= com.mileren.newton.PushManager.class.getCanonicalName();
		
	PushManager(NewtonStatus newtonStatus,NewtonInternalEvents ev,String sender_id,Context ctx) throws Exception {			
		context = ctx;
		status=newtonStatus;
		senderId = sender_id;
		internalEvents=ev;
	}
	
	public void setPushNotificationCallback(IPushCallback cb) {		
		Log.i(logTag, "setPushNotificationCallback()");		
		callback = cb;
	}
	
	public IPushCallback getCallback() {
		return callback;		
	}
	
		
	void setRegistrationId(String regid) {
		registrationId = regid;
	}
	
	public void registerDevice() throws Exception{
		Log.i(logTag, "registerDevice()");
		
		// Throws before anything else when Play services are unavailable; the registration below
		// is skipped once an id is set.
		checkPlayServices();
		
		if(getRegistrationId()==null) {
		
			GCMRegisterAsyncHandler handler = new GCMRegisterAsyncHandler(status,internalEvents,this);
			RegisterGCMAsyncTask task = new RegisterGCMAsyncTask(senderId,context,handler);
			// GOOGLE_PLAY_SERVICES_VERSION_CODE is the client library constant compiled into the
			// app, not the version installed on the device.
			Log.w(logTag, "Google Play Service version: " + getPlayServicesVersion());
			task.execute(GoogleCloudMessaging.getInstance(context));
		}
	}
	
	public void scheduleLocalPush(Calendar a_date, PushObject pushObj, Bundle bundle) throws Exception {

		Intent intent = new Intent(context, GcmBroadcastReceiver.class);     
		// bundle is the payload the receiver gets. FLAG_CANCEL_CURRENT replaces any previously
		// scheduled push and its extras; FLAG_ONE_SHOT drops it once the alarm has fired.
		intent.putExtras(bundle);
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
	    
	    // RTC fires at the given wall-clock time in milliseconds but does not wake a sleeping
	    // device, so delivery waits until the device is awake.
	    am.set(AlarmManager.RTC, a_date.getTimeInMillis(), pi);
	    // register event
	    PushEvent event 	= new PushEvent(status.getSessionId(), status.getCurrentUserToken(), pushObj.getPushId(), pushObj.getType(), PushEvent.ActionType.SCHEDULED ,pushObj.isLocal());
		// The SCHEDULED event is queued only after the alarm is set, so an exception while
		// scheduling leaves no event.
		Newton.getSharedInstance().getEventQueueManager().add(event);
	    Log.i(logTag, "auto-push scheduled at " + a_date.getTime() );
	}
	
	public boolean isLocalPushScheduled(){
		
		Intent intent = new Intent(context, GcmBroadcastReceiver.class);
		// FLAG_NO_CREATE returns null instead of creating, so this is true only while a matching
		// PendingIntent exists, that is until its alarm fires.
		PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
		return sender != null;
	}
	
	public void cancelScheduledLocalPush() {
		Log.i(logTag, "auto-push cancelled all auto-push previously scheduled");
		Intent intent = new Intent(context, GcmBroadcastReceiver.class);  
        // FLAG_UPDATE_CURRENT creates the PendingIntent when none exists, so sender is never null
        // here and cancelling works whether or not a push was scheduled. Afterwards,
        // isLocalPushScheduled returns false.
        PendingIntent sender =PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        // cancel the pending intent so the scheduled local push is no longer delivered
        sender.cancel();
	}

	/**
	 * Builds the same event shape as scheduleLocalPush, but with an action, push id and local flag
	 * chosen by the caller.
	 */
	public void notifyPushEvent(String pushId,PushObject.PushType type, PushEvent.ActionType action, boolean local) throws Exception {
		PushEvent event = new PushEvent(status.getSessionId(),status.getCurrentUserToken(),pushId,type,action,local);
		Newton.getSharedInstance().getEventQueueManager().add(event);
	}

	String getRegistrationId() {					
		return registrationId;
	}

	/**
	 * Any result other than SUCCESS throws. A user-recoverable code uses its name as the message,
	 * any other code gives "Device not supported", and no dialog is shown here.
	 */
	private void checkPlayServices() throws Exception {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            Log.w(logTag, "checkPlayService:: you MUST implement  GooglePlayServicesUtil.getErrorDialog(...).show() " + getPlayServicesErrorName(resultCode));
	            throw new Exception(getPlayServicesErrorName(resultCode));
	        } else {
	            Log.w(logTag, "checkPlayService:: this device is not supported.");
	            throw new Exception("Device not supported");	            
	        }
	    }
	   
	}
	
	private int getPlayServicesVersion() throws Exception {
		return GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;

	}
	
	/**
	 * Names four known codes and maps every other value, SUCCESS included, to UNRECOGNIZED_ERROR.
	 */
	private static String getPlayServicesErrorName(int resultCode) {
		switch (resultCode) {
			case ConnectionResult.SERVICE_MISSING:
				return "SERVICE_MISSING";
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				return "SERVICE_VERSION_UPDATE_REQUIRED";
			case ConnectionResult.SERVICE_DISABLED:
				return "SERVICE_DISABLED";
			case ConnectionResult.SERVICE_INVALID:
				return "SERVICE_INVALID";
			default:
				break;
		}
		
		return "UNRECOGNIZED_ERROR";
	}
}
