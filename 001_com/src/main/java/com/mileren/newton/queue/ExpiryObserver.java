/*
 * Runs a one-shot timeout on the main thread. start posts a delayed runnable. If the observer is
 * still marked running when the runnable fires, it clears that state and then calls the listener's
 * onExpired. The flag, the handler and the pending runnable are static, so all instances share one
 * timer, and the static stop cancels whichever runnable was posted last.
 */
package com.mileren.newton.queue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class ExpiryObserver {
    private static String TAG = ExpiryObserver.class.getSimpleName();
    /**
     * A static flag means a second start is ignored while one is pending. stop clears the flag
     * and removes the posted runnable.
     */
    private static AtomicBoolean running = new AtomicBoolean(false);
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable pending = null;
    private ExpiryListener listener = null;

    interface ExpiryListener {
        void onExpired();
    }

    ExpiryObserver(ExpiryListener listener) {
        this.listener = listener;
    }

    final void start(long timeout) {
        Log.d(TAG, "setObserver() --- timeout: " + timeout);
        if (isRunning()) {
            Log.w(TAG, "WARN! Observer looks already running!");
            return;
        }
        running.set(true);
        // The runnable checks the flag again because stop may have run after posting. It calls
        // stop before the listener so that onExpired can start a new timer.
        pending = new Runnable() {
            public void run() {
                Log.i(ExpiryObserver.TAG, "run() --- is_active=" + isRunning());
                if (isRunning()) {
                    stop();
                    if (ExpiryObserver.this.listener != null) {
                        ExpiryObserver.this.listener.onExpired();
                    }
                }
            }
        };
        handler.postDelayed(pending, timeout);
    }

    static void stop() {
        Log.d(TAG, "stopObserver()");
        handler.removeCallbacks(pending);
        running.set(false);
    }

    static boolean isRunning() {
        return running.get();
    }
}
