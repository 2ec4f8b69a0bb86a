package com.mileren.newton.queue;

import android.os.Handler;
import android.os.Looper;

import com.mileren.newton.logger.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class
 * Delayed task on the main looper, encapsulated by an object, in order to provide queue age checking
 */
class QueueAgeObserver {
    private static String TAG = QueueAgeObserver.class.getCanonicalName();
    /**
     * This flag is static, so a flag set by one instance blocks setObserver on every other
     * instance.
     */
    private static AtomicBoolean is_active = new AtomicBoolean(false);
    private IQueAgeObserver callback = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending = null;


    interface IQueAgeObserver {
        void onTimeoutEvent();
    }

    QueueAgeObserver(IQueAgeObserver callback) {
        Log.v(TAG, "INIT");
        this.callback = callback;
    }

    void tearDown() {
        Log.v(TAG, "tearDown()");
        callback = null;
        is_active.set(false);
    }

    void setObserver(long timeout) {

        Log.v(TAG, "setObserver() --- timeout: "+timeout);
        // A pending check is not rescheduled, and the new timeout is ignored.
        if(isRunning()) {
            Log.w(TAG, "WARN! Observer looks already running!");
            return;
        }

        is_active.set(true);
        // delayed check on the main looper
        pending = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "run() --- is_active=" + isRunning());
                // stopObserver() before expiry removes the post; after tearDown() this flag makes
                // it do nothing.
                if( isRunning() ) {
                    // Cleared before the callback so the callback can arm a new check.
                    stopObserver();
                    if(callback != null) {
                        callback.onTimeoutEvent();
                    }
                }
            }
        };
        handler.postDelayed(pending, timeout);
    }

    void stopObserver(){
        Log.v(TAG, "stopObserver()");
        handler.removeCallbacks(pending);
        is_active.set(false);
    }

    boolean isRunning(){
        return is_active.get();
    }
}
