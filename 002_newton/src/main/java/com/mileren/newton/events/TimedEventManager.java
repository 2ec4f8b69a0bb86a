/*
 * Runs named timers on top of TimerPool and EventQueueManager. Start queues a start event and
 * keeps it in the pool, and Stop queues a stop event carrying the seconds since that start and
 * drops the name from the pool. While the pool is not empty, a heartbeat chain on the main looper
 * queues a heartbeat event every DEFAULT_HEARTBEAT_INTERVAL listing the running timer names.
 * heartbeatActive is the shared switch: startHeartbeat sets it and posts a beat, stopHeartbeat
 * only clears it, and each beat checks it before queueing and rescheduling.
 */
package com.mileren.newton.events;

import android.os.Handler;
import android.os.Looper;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.logger.Log;
import com.mileren.newton.queue.EventQueueManager;

import java.util.Locale;

public class TimedEventManager {
    private static final String TAG = TimedEventManager.class.getCanonicalName();
    private EventQueueManager eventQueue = null;
    private TimerPool timers = null;
    private boolean heartbeatActive = false;
    /**
     * Bound to the main looper, so every beat runs on the main thread whichever thread started the
     * timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable beat = null;

    public TimedEventManager(EventQueueManager queue) {
        eventQueue = queue;
        timers = new TimerPool();
    }

    public void Start(String name, SimpleObject data, NewtonStatus status) throws Exception {
        TimedEvent evt = new TimedEvent(name, data, status.getSessionId(), status.getCurrentUserToken());
        evt.setPhase(BaseEvent.TimerState.START);

        // A name already in the pool throws, so one name can only be timed once at a time.
        if (timers.contains(evt) == false) {
            Log.v(TAG, "Start: event added to the timers queue. Queue size: " + timers.size());
            timers.add(evt);
            eventQueue.add(evt);
            // Only the first timer, or one after the heartbeat stopped, starts the chain; later
            // starts join the beats already scheduled.
            if (!heartbeatActive) {
                startHeartbeat(status);
            }
        } else {
            String msg = String.format(Locale.UK, "'%s' already started!", name);
            Log.w(TAG, msg);
            throw new Exception(msg);
        }
    }

    public long Stop(String name, SimpleObject data, NewtonStatus status) throws Exception {
        long delta = 0;

        // Looked up before any stop event is made, so an unknown name throws without queueing
        // anything.
        final TimedEvent startedTimerEvent = timers.get(name);

        if (startedTimerEvent == null) {
            String msg = String.format(Locale.UK, "'%s' not found in the active timers pool!", name);
            Log.w(TAG, msg);
            throw new Exception(msg);
        }

        TimedEvent stopTimerEvent = new TimedEvent(name, data, status.getSessionId(), status.getCurrentUserToken());
        stopTimerEvent.setPhase(BaseEvent.TimerState.STOP);

        delta = elapsedSeconds(stopTimerEvent, startedTimerEvent);
        stopTimerEvent.setDelta(delta);

        // The pool removes by name, so passing the new stop event removes the stored start event.
        timers.remove(stopTimerEvent);
        Log.v(TAG, "Stop: event successfully removed from the timers queue. Queue size: " + timers.size());

        // The heartbeat stops as soon as the last timer is stopped.
        if (timers.size() < 1) {
            stopHeartbeat();
        }
        eventQueue.add(stopTimerEvent);
        return delta;
    }


    /**
     * Pausing only clears the flag. A pending posted beat still runs and then skips, unless a
     * resume replaces it first.
     */
    public void pauseHeartbeats() {
        Log.v(TAG, "Pause: all heartbeats");
        if (timers.size() > 0)
            stopHeartbeat();
    }


    public void resumeHeartbeats(NewtonStatus status) {
        Log.v(TAG, "Resume: all heartbeats");
        // Resuming replaces any beat still pending, so a pause followed by a resume does not leave
        // two chains.
        if (timers.size() > 0)
            startHeartbeat(status);
    }

    public boolean isRunning(String name) {
        return timers.get(name) != null;
    }


    private long elapsedSeconds(TimedEvent stopEvent, TimedEvent startEvent) {
        // Integer division truncates, e.g. a creation-time difference of 2500 gives 2.
        return (stopEvent.getCreationDate() - startEvent.getCreationDate()) / 1000;
    }

    //--------------------------------HEARBEAT-------------------------------------------------
    private void startHeartbeat(NewtonStatus status) {
        heartbeatActive = true;
        Log.v(TAG, "start_heartbeat: timers queue size: " + timers.size());
        scheduleBeat(status);
    }


    private void stopHeartbeat() {
        heartbeatActive = false;
        Log.v(TAG, "stop_heartbeat: timers queue size: " + timers.size());
    }

    /**
     * Each beat schedules the next one. The chain ends when heartbeatActive is false, either here
     * or when the posted beat runs. A pending beat is removed before a new one is posted, so only
     * one is ever pending.
     */
    private void scheduleBeat(final NewtonStatus status) {
        String msg = String.format(Locale.UK, "schedule_beat: is_hearbeat_active: %s, interval: %d, timers queue size: %d",
                "" + heartbeatActive, BuildConfig.DEFAULT_HEARTBEAT_INTERVAL, timers.size());
        Log.v(TAG, msg);

        if (!heartbeatActive) {
            msg = "schedule_beat: skipped";
            Log.v(TAG, msg);
            return;
        }

        handler.removeCallbacks(beat);
        beat = new Runnable() {
            @Override
            public void run() {
                try {
                    doBeat(status);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };
        handler.postDelayed(beat, BuildConfig.DEFAULT_HEARTBEAT_INTERVAL);
    }


    private void doBeat(final NewtonStatus status) throws Exception {
        String msg;

        if (!heartbeatActive) {
            msg = "do_beat: skipped";
            Log.v(TAG, msg);
            return;
        }

        msg = String.format(Locale.UK, "do_beat: is_hearbeat_active: %s, timers queue size: %d, timers: %s",
                "" + heartbeatActive, BuildConfig.DEFAULT_HEARTBEAT_INTERVAL, timers.names());
        Log.v(TAG, msg);

        TimedEvent evt = null;

        try {
            evt = new TimedEvent("heartbeat", status.getSessionId(), status.getCurrentUserToken());
            // Passes the pool's live key view, not a copy, so the timers list reflects the pool
            // when the event is serialized.
            evt.setTimerNames(timers.names());
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + e.getLocalizedMessage());
            // Returning here skips scheduleBeat, so no more beats are posted until startHeartbeat
            // runs again.
            return;
        }

        evt.setPhase(BaseEvent.TimerState.BEAT);
        evt.setPeriod(BuildConfig.DEFAULT_HEARTBEAT_INTERVAL);

        eventQueue.add(evt);

        // Rescheduling after each beat keeps the chain going one interval at a time.
        scheduleBeat(status);

    }

}
