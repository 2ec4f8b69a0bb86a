/*
 * Rate-limits additions to the queue: an event is stored only if at least minIntervalMillis have
 * passed since the last accepted add, and the caller's IBasicResponse gets onSuccess or onFailure
 * to match. Adding to an empty queue first starts the expiry timer and restarts the queue age.
 */
package com.mileren.newton.queue;

import android.util.Log;

import com.mileren.newton.configurations.ConfigManager;
import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.interfaces.IBasicResponse;

class EventAdder {
    private static final String TAG = EventAdder.class.getSimpleName();
    /**
     * Static, so constructing another EventAdder points every instance at the new queue.
     */
    private static DbEventQueue queue = null;

    private long lastAddTime = 0;
    private long minIntervalMillis = ConfigManager.ADD_TO_QUEUE_MIN_TRESHOLD;

    EventAdder(DbEventQueue queue) {
    EventAdder.queue = queue;
    this.lastAddTime = 0;
    this.minIntervalMillis = ConfigManager.ADD_TO_QUEUE_MIN_TRESHOLD;
    }

    final synchronized void add(BaseEvent event, IBasicResponse listener) {
        tryAdd(event, listener);
    }

    private synchronized void tryAdd(BaseEvent event, IBasicResponse listener) {
        boolean ret;
        // lastAddTime starts at 0, so the first add sees a delta equal to the whole epoch time and
        // passes; a rejected add leaves lastAddTime unchanged.
        long delta = System.currentTimeMillis() - this.lastAddTime;
        Log.d(TAG, "getLastAddedDelta():: ret=" + delta);
        if (delta >= this.minIntervalMillis) {
            ret = true;
        } else {
            ret = false;
        }
        if (ret) {
            this.lastAddTime = System.currentTimeMillis();
            if (queue.isEmpty()) {
                queue.startObserver();
                DbEventQueue.resetQueueAge();
            }
            DbEventQueue.addEvent(event.getCreationDate(), event.toJson().toString());
            Log.i(TAG, "add: queue age: " + DbEventQueue.getQueueAge() + ", isQueueDataExpired=" + queue.isExpired());
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }
        Log.e(TAG, "add: cannot add event, too early");
        if (listener != null) {
            listener.onFailure();
        }
    }
}
