/*
 * Holds the start event of each running timer, keyed by timer name, so a name can be timed only
 * once at a time.
 */
package com.mileren.newton.events;

import com.mileren.newton.logger.Log;

import java.util.HashMap;
import java.util.Set;

class TimerPool {

    private static final String TAG = TimerPool.class.getCanonicalName();
    private HashMap<String, TimedEvent> timersByName = null;

    TimerPool() {
        timersByName = new HashMap<String, TimedEvent>();
    }

    synchronized boolean add(TimedEvent timer) {
        // A duplicate name keeps the first event and returns false.
        if (!timersByName.containsKey(timer.getName())) {
            timersByName.put(timer.getName(), timer);
            return true;
        } else {
            Log.w(TAG, "add: failed. Element already in list");
            return false;
        }
    }

    boolean remove(TimedEvent timer) {
        return timersByName.remove(timer.getName()) != null;
    }

    boolean contains(TimedEvent timer) {
        return timersByName.containsKey(timer.getName());
    }

    TimedEvent get(String name) {
        return timersByName.get(name);
    }

    int size() {
        return timersByName.size();
    }

    /**
     * Returns the map's live key view, so later adds and removes show through it.
     */
    Set<String> names() { return timersByName.keySet(); }
}
