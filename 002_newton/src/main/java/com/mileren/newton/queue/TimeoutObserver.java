package com.mileren.newton.queue;

import android.os.Handler;
import android.os.Looper;

import com.mileren.newton.logger.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class TimeoutObserver {
    private static String logTag = TimeoutObserver.class.getCanonicalName();

    /**
     * Static, so one flag is shared by every instance: while any observer is active, starting
     * another is refused.
     */
    private static AtomicBoolean active = new AtomicBoolean(false);

    interface TimeoutListener {
        void onTimeout();
    }
    private TimeoutListener listener = null;


    TimeoutObserver(TimeoutListener listener) {
        Log.v(logTag, "INIT");
        this.listener = listener;
    }

    void startObserver(long ms) {
        Log.v(logTag, "setObserver() --- timeout: " + ms);
        // A repeated start is ignored and the earlier delay keeps running.
        if (isActive()) {
            Log.w(logTag, "WARN! Observer looks already running!");
        } else {
            active.set(true); // now active

            Handler handler = new Handler(Looper.getMainLooper());
            // Fires on the main thread after ms milliseconds; if stopped first, it does nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v(logTag, "run() --- is_active=" + isActive());

                    if (isActive()) {
                        // Cleared before notifying, so onTimeout may start a new observer.
                        stopObserver3();

                        if (listener != null)
                            listener.onTimeout();
                    }
                }
            }, ms);
        }
    }

    void stopObserver3() {
        Log.v(logTag, "stopObserver()");
        active.set(false);
    }

    boolean isActive() {
        return active.get();
    }

}
