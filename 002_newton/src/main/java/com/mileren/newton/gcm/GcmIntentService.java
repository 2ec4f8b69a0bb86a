/*
 * An IntentService that handles each GCM intent on its worker thread. The handler turns the intent
 * into a push, which is then routed by its type and the app's state. Background pushes are
 * reported as received and passed to the callback. Other pushes become a notification while
 * Newton's status is 'B' or the keyguard restricts input; otherwise they go straight to the
 * callback. The wake lock is released after every intent, even when the push is null or an
 * exception was caught. Tapping the notification opens PushNotificationActivity with the push
 * attached.
 */
package com.mileren.newton.gcm;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mileren.newton.GcmBroadcastReceiver;
import com.mileren.newton.Newton;
import com.mileren.newton.events.PushEvent;
import com.mileren.newton.exceptions.NewtonNotInitializedException;
import com.mileren.newton.push.PushObject;

/**
 * This {@link IntentService} does the actual handling of the GCM message.
 * {@link GcmBroadcastReceiver} holds a partial wake lock for this service
 * while the service does its work. When the service is finished, it calls
 * {@link GcmBroadcastReceiver#completeWakefulIntent(Intent)} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService{

	protected GcmIntentHandler gcmIntentHandler;
	
	public GcmIntentService() {
		super("NewtonGcmIntentService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// One handler is reused for every intent. IntentService runs onHandleIntent one intent at
		// a time, so the setIntent and extractPush pairs never interleave.
		this.gcmIntentHandler = GcmIntentHandler.createGcmIntentHandler();
	}

	@Override
	protected void onHandleIntent(Intent intent){		
		gcmIntentHandler.setIntent(intent);
		PushObject push = gcmIntentHandler.extractPush(getApplicationContext());
		
		KeyguardManager km =(KeyguardManager)	getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		// A null push skips all routing, but the wake-lock release below still runs.
		if (push != null){
			String pushId = push.getPushId();
			try {
				if(push.getType() == PushObject.PushType.BACKGROUND){
					// The received event needs a non-empty id, but the callback below gets the
					// push either way.
					if (!TextUtils.isEmpty(pushId)){
						Newton.getSharedInstance().getPushManager().notifyPushEvent(pushId, push.getType(), PushEvent.ActionType.RECEIVED, push.isLocal());
					}
					Newton.getSharedInstance().getPushManager().getCallback().onSuccess(push);
				} else if(isBackgroundStatus() || km.inKeyguardRestrictedInputMode()) {
					// The push is marked as shown before the notification is built from it.
					push.setShown();
					showNotification(push);
				} else {
					Newton.getSharedInstance().getPushManager().getCallback().onSuccess(push);
				}
			} catch (Exception e) {
				// Any exception, such as NewtonNotInitializedException from getSharedInstance or
				// isBackgroundStatus, is printed and swallowed so the wake lock is still released.
				e.printStackTrace();
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Every notification uses this fixed id, so each new one replaces the previous one from this
	 * service.
	 */
	public static final int NOTIFICATION_ID=1;

	
	void showNotification(PushObject pushObject){

		Log.v("GcmIntentService", pushObject.toString());

		String title = pushObject.getTitle();
		// Null or empty text becomes "", so the builder never gets null.
		if(TextUtils.isEmpty(title)){
			title = "";
		}
		String body = pushObject.getBody();
		if (TextUtils.isEmpty(body)) {
			body = "";
		}

		// get app icon
		int icon = -1;
		// A value of -1 means no icon. If the package lookup fails, it stays -1 and setSmallIcon
		// is skipped.
		try {
			icon = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).icon;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}


		NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext())
		.setContentTitle(title)
		.setAutoCancel(true)
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(body))
		.setContentText(body);

		if (icon != -1)
		{
			b.setSmallIcon(icon);
		}
		try 
		{
			Intent notificationIntent = new Intent(getApplicationContext(), PushNotificationActivity.class);
			// The cast throws if the push is not Parcelable. The catch below then leaves the
			// notification without a tap action.
			notificationIntent.putExtra("pushObj", (Parcelable) pushObject);
			// With request code 0 and FLAG_UPDATE_CURRENT, the pending intent is reused and its
			// extras are replaced by the newest push.
			b.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}


		// Only the default sound is applied; vibration and lights keep the builder's settings.
		b.setDefaults(Notification.DEFAULT_SOUND);

		NotificationManager mgr = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(NOTIFICATION_ID, b.build());

	}
	
	private boolean isBackgroundStatus() throws NewtonNotInitializedException{
		// Throws NewtonNotInitializedException when Newton is not initialized, and onHandleIntent
		// catches it.
		return (Newton.getSharedInstance().getStatus() == 'B');
	}

}
