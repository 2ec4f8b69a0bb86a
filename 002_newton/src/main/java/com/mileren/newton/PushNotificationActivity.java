package com.mileren.newton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mileren.newton.events.PushEvent;
import com.mileren.newton.push.PushObject;
import com.mileren.newton.push.UrlPushObject;

/**
 * Opened from a push notification: reports OPENED, then handles the push by its type and finishes.
 */
public class PushNotificationActivity extends Activity {
    private static final String TAG = PushNotificationActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate(): Application in Background or Closed: Visualize the push notification");
        super.onCreate(savedInstanceState);


        //Retrieve the Newton instance from the main class
        Newton newton;

        // Without a shared Newton instance no event can be reported, so the activity closes at
        // once.
        try {
            newton = Newton.getSharedInstance();
        } catch (Exception e) {
            Log.e(TAG, "onCreate(): " + e.getMessage());
            //end the activity
            finish();
            return;
        }


        //check if the intent contains the data extra, if not log an error
        if (getIntent().getExtras() != null) {
            //get the PushObject from the intent extras
            PushObject pushObj = getIntent().getBundleExtra("pushObj").getParcelable("pushObj");
            //get the pushManager
            PushManager pushManager;

            try {
                //get the PushManager and send the OPENED event
                pushManager = newton.getPushManager();
                // OPENED is sent before any type-specific handling; if this throws, the activity
                // finishes without opening a URL or the app.
                pushManager.notifyPushEvent(pushObj.getPushId(), pushObj.getType(), PushEvent.ActionType.OPENED, pushObj.isLocal());
            } catch (Exception e) {
                Log.e(TAG, "onCreate(): " + e.getMessage());
                //end the activity
                finish();
                return;
            }

            switch (pushObj.getType()) {
                case URL:
                    // A failure to report URL_SHOWN is only logged; the browser is still opened.
                    try
                    {
                        //notify that the urlShown has been done
                        pushManager.notifyPushEvent(pushObj.getPushId(), pushObj.getType(), PushEvent.ActionType.URL_SHOWN, pushObj.isLocal());
                    } catch (Exception e){
                        Log.e(TAG, "onCreate(): " + e.getMessage());
                    }
                    // The cast throws ClassCastException unless a URL-type push arrives as a
                    // UrlPushObject.
                    newton.getUtils().createAndSendIntentForExternalBrowser(getApplicationContext(), ((UrlPushObject) pushObj).getUrl(), (UrlPushObject) pushObj);
                    break;

                case NORMAL:
                    // A registered callback takes over the push; the app's launch activity is
                    // started only when none is set.
                    if (pushManager.getCallback() != null)
                    {
                        pushManager.getCallback().onSuccess(pushObj);
                    } else {
                        //get the package name of the app
                        String packageName = getApplicationContext().getPackageName();
                        //get the launch main activity intent for the app
                        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                        //FLAG_ACTIVITY_NEW_TASK since it is started from the application context; the app's task stays in recents
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        //finally start the activity
                        getApplicationContext().startActivity(intent);
                    }
                    break;

                default:
                    Log.d(TAG, "onCreate(): Push type" + pushObj.getType() + " not ammitted here ");
                    break;
            }
            // Reached for every push type, including unhandled ones, so the activity does not stay
            // on screen.
            finish();
        } else {
            Log.e(TAG, "intent extra is null!! you should start this activity with extra data");
        }
    }


}
