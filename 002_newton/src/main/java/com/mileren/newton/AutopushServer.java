package com.mileren.newton;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mileren.newton.logger.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Server Class for the Scheduling of the Autopushes.
 *
 */
public class AutopushServer {

    private static String logTag = AutopushServer.class.getCanonicalName();

    private Context context;

    private ArrayList<PendingIntent> pendingIntents;

    /**
     * Basic Constructor
     * @param context Current context
     */
   AutopushServer(Context context)
   {
        Log.i(logTag, "Init");
        this.context = context;
        this.pendingIntents = new ArrayList<>();
    }

    /**
     * Public interface controller for the setting of an Autopush to be fired in the moment selected.
     * @param context Current context
     * @param calendar Calendar pointing to the exact instant in which the push shall be fired
     * @param type AlarmManager alarm type
     */
    public void setAlarm(Context context, Calendar calendar, int type) throws Exception{
        // Any pending auto-push is cancelled first, so at most one is scheduled. This happens even
        // when the type check below then throws.
        cancelAlarms();
        AlarmManager alarmManager;
        PendingIntent pendingIntent;

        // Only the four AlarmManager types are accepted. The RTC types take the calendar's epoch
        // milliseconds; the elapsed-realtime types take the same instant as time since boot.
        if (type == AlarmManager.RTC_WAKEUP || type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP || type == AlarmManager.RTC)
        {
            long triggerAt = calendar.getTimeInMillis();
            if (type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
                triggerAt = SystemClock.elapsedRealtime() + triggerAt - System.currentTimeMillis();
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent = getPendingIntent();
            alarmManager.setExact(type,triggerAt,pendingIntent);
            pendingIntents.add(pendingIntent);
            Log.i(logTag, "auto-push scheduled at " + calendar.getTime());
        }else{
            Log.w(logTag, "scheduleLocalPush: Wrong type: "+ type);
            throw new Exception("scheduleLocalPush: Wrong type: "+ type);
        }
    }

    /**
     * Cancel the previously scheduled auto-push alarm
     */
    private void cancelAlarms() throws Exception{
        Log.i(logTag, "auto-push cancelled all auto-push previously scheduled");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches the scheduled alarm because getPendingIntent always builds the same
        // intent for the same receiver with request code 0.
        PendingIntent pendingIntent = getPendingIntent();
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Build a PendingIntent
     * @return a PendingIntent object
     */
    public PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        // Request code 0 and no flags give every call an equal PendingIntent, which setAlarm and
        // cancelAlarms both rely on.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        Log.i(logTag, "Removing old alarm: " + pi);
        return pi;
    }

}
