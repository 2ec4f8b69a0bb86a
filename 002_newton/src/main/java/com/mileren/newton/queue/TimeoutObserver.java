/*
 * Runs a one-shot timeout on the main thread: startObserver posts a delayed task that, if the
 * observer is still active when it fires, clears the flag and calls the listener's onTimeout.
 * stopObserver removes the posted task and clears the flag, so calling it before the delay passes
 * cancels the callback.
 */
package com.mileren.newton.queue;

import android.os.Handler;
import android.os.Looper;

import com.mileren.newton.logger.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class TimeoutObserver {
    private static String logTag = TimeoutObserver.class.getCanonicalName();

    /**
     * Static, so one flag is shared by every instance: while any observer is active, startObserver
     * on another only logs a warning and posts nothing.
     */
    private static AtomicBoolean active = new AtomicBoolean(false);

    interface TimeoutListener {
        void onTimeout();
    }
    private TimeoutListener listener = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending = null;


    TimeoutObserver(TimeoutListener listener) {
        Log.v(logTag, "INIT");
        this.listener = listener;
    }

    void startObserver(long ms) {
        Log.v(logTag, "setObserver() --- timeout: " + ms);
        if (isActive()) {
            Log.w(logTag, "WARN! Observer looks already running!");
        } else {
            active.set(true); // now active

            // Fires on the main thread after ms milliseconds; stopping first removes it.
            pending = new Runnable() {
                @Override
                public void run() {
                    Log.v(logTag, "run() --- is_active=" + isActive());

                    if (isActive()) {
                        // Stopping before notifying clears the flag first, so the listener can
                        // start a new timeout from inside onTimeout.
                        stopObserver();

                        if (listener != null)
                            listener.onTimeout();
                    }
                }
            };
            handler.postDelayed(pending, ms);
        }
    }

    void stopObserver() {
        Log.v(logTag, "stopObserver()");
        handler.removeCallbacks(pending);
        active.set(false);
    }

    boolean isActive() {
        return active.get();
    }

}
