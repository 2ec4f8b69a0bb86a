/*
 * Turns a received GCM intent into a PushObject subclass chosen by the "type" value in its extras.
 * setIntent must be called before extractPush, which reads the stored intent. The result is null
 * when the extras are empty, when the message type is not a regular message, when the type matches
 * no case, or when building the push throws.
 */
package com.mileren.newton.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mileren.newton.logger.Log;
import com.mileren.newton.push.BackgroundPushObject;
import com.mileren.newton.push.PushObject;
import com.mileren.newton.push.StandardPushObject;
import com.mileren.newton.push.UrlPushObject;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentHandler{
	
	private Intent intent;
	
	protected GcmIntentHandler(){}
	
	public PushObject extractPush(Context context){
		Bundle extras = intent.getExtras();
		PushObject push = null;
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		// All three checks must pass; otherwise the method returns null without touching the type
		// field.
		if (extras != null && !extras.isEmpty() && isMessage(messageType)) {
			try {
				switch (PushObject.buildTypeFromExtraData(extras.getString(PushObject.TYPE))) {
					case BACKGROUND: push = new BackgroundPushObject(intent); break;
					case URL: push = new UrlPushObject(intent); break;
					case NORMAL: push = new StandardPushObject(intent); break;
					default: break;
				}
			} catch (Exception e) {
				// Failures from parsing the type or from a push constructor are logged here, and
				// null is returned.
				Log.e(GcmIntentHandler.class.getCanonicalName(), "extractPush: " + e.getMessage());
			}
		}
		return push;
	}
	
	/**
	 * Any other value from getMessageType, including null, gives false.
	 */
	protected boolean isMessage(String messageType){
		return GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType);
	}
	
	public static GcmIntentHandler createGcmIntentHandler(){
		return new GcmIntentHandler();
	}
	
	public void setIntent(Intent intent) {
		this.intent = intent;
	}

}
