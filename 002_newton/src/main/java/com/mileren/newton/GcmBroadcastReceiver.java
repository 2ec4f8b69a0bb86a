package com.mileren.newton;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mileren.newton.logger.Log;

/**
 * Extending the WakefulBroadcastReceiver to maintain the wakeful state
 * while the intent received is being translated to a more useful for the sdk task
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String logTag = GcmBroadcastReceiver.class
            .getCanonicalName();

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d(logTag, "Received Notification Checkpoint: START");
        // The extra defaults to true, so intents without it are forwarded and only an explicit
        // false stops them.
        boolean isGcm = intent.getBooleanExtra("isGCMIntent", true);
        if (isGcm) {
            // The intent is redirected to GcmIntentService. That service must call
            // completeWakefulIntent to release the wake lock taken by startWakefulService.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is
            // launching.
            startWakefulService(context, (intent.setComponent(comp)));
            super.setResultCode(Activity.RESULT_OK);
        }
        Log.d(logTag, "Received Notification Checkpoint: FINISH");
    }
}
