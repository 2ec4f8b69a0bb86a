/*
 * Keeps timed events keyed by their name, with at most one event per name: adding a second event
 * with a name already present is refused and returns false. Removal and lookup also go by name
 * only, so any event object carrying the same name removes or matches the stored one. getNamesList
 * returns the map's live key view, which changes as events are added or removed.
 */
package com.mileren.newton.events;

import com.mileren.newton.logger.Log;

import java.util.HashMap;
import java.util.Set;

class TimedEventPool
{
    private static final String TAG = TimedEventPool.class.getCanonicalName();

    private HashMap<String, TimedEvent> m_pool = null;

    TimedEventPool()
    {
        m_pool = new HashMap<> ();
    }

    // add a TimedEvent to list
    synchronized boolean add(TimedEvent timedEvent)
    {
        // is timedEvent.getName() already in pool?
        if (!m_pool.containsKey(timedEvent.getName())) {
            m_pool.put(timedEvent.getName(), timedEvent);
            return true;
        }
        else {
            com.mileren.newton.logger.Log.w(TAG, "add: failed. Element already in list");
            return false;
        }
    }

    // remove a timer from pool
    boolean remove(TimedEvent timedEvent)
    {
        return (m_pool.remove(timedEvent.getName())!=null);
    }

    void removeAll()
    {
        m_pool.clear();
    }

    boolean contains(TimedEvent timedEvent)
    {
        return m_pool.containsKey(timedEvent.getName());
    }

    TimedEvent get(String timerName)
    {
        return m_pool.get(timerName);
    }

    int size()
    {
        return m_pool.size();
    }

    Set<String> getNamesList()
    {
        return m_pool.keySet();
    }

}
