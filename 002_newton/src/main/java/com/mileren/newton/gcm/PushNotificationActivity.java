package com.mileren.newton.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.mileren.newton.Newton;
import com.mileren.newton.events.PushEvent;
import com.mileren.newton.push.PushObject;

public class PushNotificationActivity extends Activity
{
	private static final String className = PushNotificationActivity.class.getCanonicalName();

	/**
	 * When opened from the notification, this reports the push as opened, with the push's own
	 * type, and hands it to the callback. The activity then closes, even if Newton reports an
	 * error. Without extras it only logs and stays open.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.v(className, "onCreate()");
		super.onCreate(savedInstanceState);
		if (this.getIntent().getExtras() != null)
		{
			PushObject pushObj = this.getIntent().getParcelableExtra("pushObj");
				try {
					String pushId = pushObj.getPushId();
					Newton.getSharedInstance().getPushManager().notifyPushEvent(pushId, pushObj.getType(), PushEvent.ActionType.OPENED, pushObj.isLocal());
					Newton.getSharedInstance().getPushManager().getCallback().onSuccess(pushObj);
				} catch (Exception e) {
					Log.e(className, "onCreate(): " + e.getMessage());
				}
				finish();
		}
		else
		{
			Log.e(className, "intent extra is null!! you should start this activity with extra data");
		}
	}
}
