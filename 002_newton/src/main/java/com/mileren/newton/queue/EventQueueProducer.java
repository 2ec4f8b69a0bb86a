package com.mileren.newton.queue;

import com.mileren.newton.NewtonStatus;
import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.logger.Log;

import java.util.Locale;

class EventQueueProducer {
    private static final String TAG = EventQueueProducer.class.getCanonicalName();
    private EventQueue _queue = null;
    private NewtonStatus status = null;


    /**
     * Constructor
     * @param queue reference to the main Queue class
     * @param newtonStatus reference to the main Newton status class
     */
    EventQueueProducer(EventQueue queue, NewtonStatus newtonStatus) {
        Log.v(TAG, "INIT");
        this._queue = queue;
        this.status = newtonStatus;
    }

    /**
     * Adds to DB an event
     * @param event the event to be inserted in DB
     * @return success or not
     */
    synchronized boolean add(BaseEvent event) {
        // Computed before the timestamp below is updated, so it measures the gap to the previous
        // non-null add call.
        long delta = getDeltaFromLastAdded();

        if( event == null) {
            Log.e(TAG, "add: cannot add event, is null");
            return false;
        }

        Log.v(TAG, "CHECKPOINT_ADD_EVENT_START trying to add event: " + event.getName() + "delta from last insert "+ delta);

        // Updated before the insert, so it also moves when the insert fails.
        status.setLastEventCreateTime(System.currentTimeMillis());

        // queue age checking
        if ( _queue.isQueueEmpty() ) {
            // Checked before the insert, so only the event that fills an empty queue arms the age
            // check and restarts the age.
            _queue.setObserver();
            _queue.resetQueueAge();
        }

        boolean ret = _queue.add( event.getCreationDateAsString(), event.toJson());
        Log.v(TAG, String.format(Locale.UK, "add: ret=%s, queue age: %d, isQueueDataExpired=%s",
                ret,
                _queue.getQueueAge(),
                _queue.isQueueDataExpired()) );

        if(ret)
            Log.v(TAG, "CHECKPOINT_ADD_EVENT_END added: "+event.getName());

        return ret;
    }

    /**
     * returns the delta between the last added event and the current
     * @return milliseconds elapsed since the last event was added
     */
    private long getDeltaFromLastAdded()
    {
        long result;

        Log.v(TAG, "last time added: " + status.getLastEventCreateTime());
        result= System.currentTimeMillis() - status.getLastEventCreateTime();
        return result;
    }

}
