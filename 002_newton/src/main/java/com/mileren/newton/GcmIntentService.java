/*
 * Handles each push intent that the broadcast receiver hands over. It parses the extras into a
 * background, URL or standard push object and reports it to the push manager as RECEIVED.
 * Depending on the type, on whether the SDK status is 'B' and on whether the keyguard restricts
 * input, it then passes the push to the registered callback, stores it on the status, or posts a
 * system notification. Tapping the notification opens PushNotificationActivity with the push
 * parcelled in the intent. Every path ends by releasing the wake lock the receiver took.
 */
package com.mileren.newton;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mileren.newton.events.PushEvent;
import com.mileren.newton.logger.Log;
import com.mileren.newton.push.BackgroundPushObject;
import com.mileren.newton.push.PushObject;
import com.mileren.newton.push.StandardPushObject;
import com.mileren.newton.push.UrlPushObject;

/**
 * Translation from System Intents
 * to more useful custom intents
 */
public class GcmIntentService extends IntentService {

    /**
     * Every notification is posted under this one id, so a new push replaces a notification that
     * is still showing instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;

    private static final String logTag = GcmIntentService.class
            .getCanonicalName();

    public GcmIntentService() {
        super(GcmIntentService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(logTag, "On Handling Intent Checkpoint START");
        // The keyguard manager is fetched up front because both the URL and NORMAL branches
        // consult it to choose between in-app handling and a notification.
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        PushObject push = null;

        try {
            push = parsePushObject(intent);

            if (push != null) {

                Log.d(logTag, push.toString());

                // The RECEIVED event is reported for every parsed push before any type-specific
                // handling, so a push is counted as received even if a later branch throws.
                Newton.getSharedInstance().getPushManager().notifyPushEvent(push.getPushId(), push.getType(), PushEvent.ActionType.RECEIVED, push.isLocal());

                switch (push.getType()) {
                    case BACKGROUND:

                        // Background pushes never produce a notification. They go only to the
                        // callback, and nothing happens when no callback is registered.
                        if (Newton.getSharedInstance().getPushManager().getCallback() != null) {
                            Newton.getSharedInstance().getPushManager().getCallback().onSuccess(push);
                        }
                        break;
                    case URL:
                        UrlPushObject urlpush = (UrlPushObject) push;
                        // When isAppInBackground is false and the keyguard is not restricting
                        // input, the push is stored on the status instead of being shown.
                        // Otherwise it is marked shown and notified.
                        if (!isAppInBackground() && !km.inKeyguardRestrictedInputMode()) {
                            Newton.getSharedInstance().getNewtonStatus().setPushObject(urlpush);
                        } else {
                            push.setShown();
                            this.showNotification(urlpush.getTitle(), urlpush.getBody(), urlpush);
                        }
                        break;
                    case NORMAL:
                        StandardPushObject normalpush = (StandardPushObject) push;
                        // In the foreground with input not restricted, a standard push goes to the
                        // callback, and with no callback nothing is shown. Otherwise the push is
                        // marked shown before the notification is posted.
                        if (!isAppInBackground() && !km.inKeyguardRestrictedInputMode()) {
                            if (Newton.getSharedInstance().getPushManager().getCallback() != null) {
                                Newton.getSharedInstance().getPushManager().getCallback().onSuccess(push);
                            }
                        } else {
                            push.setShown();
                            this.showNotification(normalpush.getTitle(), normalpush.getBody(), normalpush);
                        }
                        break;
                    default:
                        // This exception lands in the catch below, which only logs it, so such a
                        // push is dropped after already being reported as received.
                        throw new Exception("UNKNOW push type:" + push.toString());
                }
            }
        } catch (Exception e) {
            // Catching every exception here ensures completeWakefulIntent below still runs.
            Log.e(logTag, e.getMessage());
        }

        // This must run on every path: it releases the wake lock that startWakefulService acquired
        // in the receiver, and skipping it would keep the device awake.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        Log.d(logTag, "On Handling Intent Checkpoint FINISH");
    }

    /**
     * Show a notification
     *
     * @param title Title of the notification
     * @param body  Text in the notification
     */
    private void showNotification(String title, String body, PushObject push) {

        if (TextUtils.isEmpty(title))
            title = "";
        if (TextUtils.isEmpty(body))
            body = "";

        //is necessary to extract the icon's id from the meta-data newton entry, if exists.
        int idIcon = -1;
        try {
            ApplicationInfo app = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            // The meta-data entry names a drawable, which is resolved to a resource id. Without
            // that entry, the application icon is used if its id is positive. If the package
            // lookup fails, idIcon stays -1 and no small icon is set.
            String resIdIcon = app.metaData.getString("newton_notification_icon", null);
            if (resIdIcon != null)
                idIcon = getApplicationContext().getResources().getIdentifier(resIdIcon, "drawable", getApplicationContext().getPackageName());
            else if (app.icon > 0)
                idIcon = app.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                getApplicationContext())
                .setContentTitle(title)
                .setAutoCancel(true)
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body);

        if (idIcon != -1) {
            Log.v(logTag, "Icon: " + idIcon);
            mBuilder.setSmallIcon(idIcon);
        }

        try {
            //Launch activity
            Intent launchIntent = new Intent(getApplicationContext(),
                    PushNotificationActivity.class);
            Bundle b = new Bundle();
            // Only URL and NORMAL pushes are attached. The push is put under pushObj inside a
            // bundle, and that bundle is put under the same key as an intent extra, so the
            // activity must read the bundle first and then the parcelable.
            if (push.getType() == PushObject.PushType.URL) {
                b.putParcelable("pushObj", (UrlPushObject) push);
                launchIntent.putExtra("pushObj", b);
            }
            if (push.getType() == PushObject.PushType.NORMAL) {
                b.putParcelable("pushObj", (StandardPushObject) push);
                launchIntent.putExtra("pushObj", b);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
            // extras, so the notification always carries the latest push.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);


        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Checks whether the Newton status is 'B'
     *
     * @return boolean
     * @throws Exception
     */
    private boolean isAppInBackground() throws Exception {
        // Any exception from getSharedInstance propagates to onHandleIntent, whose catch drops the
        // push.
        return ((Newton.getSharedInstance().getStatus() == 'B'));
    }

    /**
     * Specific method to translate an Intent into a PushObject
     *
     * @param intent Intent to be translated
     * @return PushObject The PushObject specifically translated
     */
    private PushObject parsePushObject(Intent intent) {
        PushObject po = null;
        try {
            // The key t carries the push type. Missing extras or a missing t key end in the catch
            // below, which yields null, and onHandleIntent then only releases the wake lock.
            if (intent.getExtras().isEmpty()
                    || !intent.getExtras().containsKey("t")) {
                // Error: Extra not exists or not correct
                throw new Exception("Extra fields in Intent are empty");
            }
            String type = intent.getExtras().getString("t");
            // Each known type builds its matching push class, which reads its own fields from the
            // intent. UNKNOW and any other value leave po null.
            PushObject.PushType pt = PushObject.buildTypeFromExtraData(type);

            switch (pt) {
                case BACKGROUND:
                    po = new BackgroundPushObject(intent);
                    break;
                case URL:
                    po = new UrlPushObject(intent);
                    break;
                case NORMAL:
                    po = new StandardPushObject(intent);
                    break;
                case UNKNOW:
                    throw new Exception("Wrong push type: 'UNKNOW'");
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(logTag, "extractPush: " + e.getMessage());
        }

        return po;
    }
}
