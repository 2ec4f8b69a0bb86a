/*
 * Measures how long a sleep period lasted: goSleep stamps the current time, and wakeUp returns the
 * elapsed milliseconds and clears the stamp, so a zero sleepStart means awake.
 */
package com.mileren.newton.utils;

import android.util.Log;

public class AliveObserver {
    private static final String TAG = AliveObserver.class.getSimpleName();
    private static long sleepStart = 0;

    private AliveObserver() {
    }

    private static boolean isSleeping() {
        boolean ret = sleepStart > 0;
        Log.d(TAG, "isSleeping: ret=" + ret);
        return ret;
    }

    public static void goSleep() {
        if (!isSleeping()) {
            sleepStart = System.currentTimeMillis();
        } else {
            Log.w(TAG, "WARN! goSleep called but was already sleeping!");
        }
    }

    public static long wakeUp() {
        long ret = 0;
        if (isSleeping()) {
            // Example: goSleep at 1000 and wakeUp at 4500 returns 3500, while a wakeUp without a
            // goSleep returns 0.
            ret = System.currentTimeMillis() - sleepStart;
            sleepStart = 0;
        } else {
            Log.w(TAG, "WARN! wakeUp called but was not sleeping!");
        }
        Log.d(TAG, "wakeUp: ret=" + ret);
        return ret;
    }
}
