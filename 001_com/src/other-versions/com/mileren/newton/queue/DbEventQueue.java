/*
 * Wraps the static DBAdapter store as an event queue with an age and an expiry timer. The
 * constructor opens the database and starts the shared ExpiryObserver if events are already
 * stored. When that timer fires, onExpired makes the queue count as expired and forwards to the
 * listener given to setListener. The age runs from a static reset time that restarts whenever a
 * size check finds the queue empty, so it measures how long data has been waiting.
 */
package com.mileren.newton.queue;

import android.content.Context;
import android.util.Log;

import com.mileren.newton.configurations.ConfigManager;

import java.util.List;

class DbEventQueue implements ExpiryObserver.ExpiryListener {
    private static String TAG = DbEventQueue.class.getSimpleName();
    private ExpiryObserver.ExpiryListener listener = null;
    private ExpiryObserver observer = null;
    /**
     * Static, so all instances share one age; while it stays 0 the age is the whole epoch time, so
     * isExpired returns true for any ordinary timeout.
     */
    private static long resetTime = 0;
    private long expiryMillis = ConfigManager.QUEUE_TIMEOUT_EXPIRE_DATA;

    DbEventQueue(Context ctx) {
        DBAdapter.open(ctx);
        DBAdapter.DumpToLog();
        this.observer = new ExpiryObserver(this);
        if (!isEmpty()) {
            Log.i(TAG, "constructor check: queue contains some events to be processed.");
            startObserver();
        }
    }

    final void tearDown() {
        Log.i(TAG, "tearDown()");
        try {
            DBAdapter.removeZombieElements();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        DBAdapter.close();
        stopObserver();
        this.observer = null;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "finalize()");
    }

    final void setListener(ExpiryObserver.ExpiryListener listener) {
        this.listener = listener;
    }

    final void setTimeout(long millis) {
        this.expiryMillis = millis;
    }

    static void resetQueueAge() {
        Log.d(TAG, "resetQueueAge()");
        resetTime = System.currentTimeMillis();
    }

    static long getQueueAge() {
        return System.currentTimeMillis() - resetTime;
    }

    final boolean isExpired() {
        boolean ret;
        // Example: with expiryMillis 60000 and a reset 61000 ms ago this returns true; at exactly
        // 60000 ms it is still false.
        ret = (System.currentTimeMillis() - resetTime) > this.expiryMillis;
        Log.i(TAG, "isQueueDataExpired(): ret=" + ret);
        return ret;
    }

    final int getSize() {
        int size = DBAdapter.getSize();
        // An empty queue restarts the age, so the next stored event is timed from roughly now.
        if (size <= 0) {
            resetQueueAge();
        }
        return size;
    }

    final boolean isEmpty() {
        return getSize() <= 0;
    }

    final void startObserver() {
        this.observer.start(this.expiryMillis);
    }

    final void stopObserver() {
        Log.v(TAG, "stopObserver()");
        ExpiryObserver.stop();
    }

    final boolean isObserverActive() {
        boolean ret = ExpiryObserver.isRunning();
        Log.v(TAG, "hasObserverActive(): ret=" + ret);
        return ret;
    }

    final synchronized List<String> getBlock(int block_size) {
        return DBAdapter.getBlock(block_size);
    }

    static void deleteByKey(String key) {
        DBAdapter.deleteByKey(key);
    }

    static void addEvent(String date, String json) {
        DBAdapter.addEvent(date, json);
    }

    static void incrementRetryCounter(String creationDate) {
        DBAdapter.incrementRetryCounter(creationDate);
    }

    @Override
    public void onExpired() {
        Log.v(TAG, "onDataExpired()");
        // An already expired queue keeps its real reset time. Otherwise resetTime becomes a small
        // absolute value, for example 60100 for a 60000 timeout, so the age becomes nearly the
        // whole epoch time.
        if (!isExpired()) {
            // Moves the reference time far enough back that the queue data counts as expired
            resetTime = this.expiryMillis + 100;
        }
        if (this.listener != null) {
            this.listener.onExpired();
        }
    }
}
