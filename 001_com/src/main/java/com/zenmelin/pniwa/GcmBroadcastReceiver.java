package com.zenmelin.pniwa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mileren.newton.GcmIntentService;
import com.mileren.newton.push.PushObject;

/**
 * Hands cloud messages to GcmIntentService under a wake lock, and gives other broadcasts to
 * customHandler.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// A missing extra counts as a cloud message; only an explicit false takes the custom path.
		boolean isGCMIntent = intent.getBooleanExtra("isGCMIntent", true);
		if (isGCMIntent)
		{
			/*
			 * When a cloud message arrives, let the GcmIntentService handle it.
			 */
			ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());

			// Retargets the same intent, so its extras travel on to the service.
			startWakefulService(context, intent.setComponent(comp));
			setResultCode(Activity.RESULT_OK);
		}
		else
		{
		/*
			Gets the SDK's PushObject from the Intent
		 */
			Bundle gcmBundle = intent.getBundleExtra("pushObj");
			/*
				Call custom handler to trigger user custom behaviors
			 */
			customHandler(context, gcmBundle.getParcelable("pushObj"));

		}
	}

	/*
		Override this method to add behaviours on push received or open, depending on the client
	 */
	public void customHandler(Context context, PushObject push)
	{

	}
}
