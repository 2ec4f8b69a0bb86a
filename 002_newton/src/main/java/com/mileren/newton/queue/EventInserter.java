package com.mileren.newton.queue;

import com.mileren.newton.NewtonStatus;
import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.logger.Log;

import java.util.Locale;

class EventInserter {

    private static final String TAG = EventInserter.class.getCanonicalName();

    private QueueAgeTracker queue = null;

    private NewtonStatus status = null;

    EventInserter(QueueAgeTracker handlingQueue, NewtonStatus status) {

        Log.v(TAG,"INIT");
        this.queue = handlingQueue;
        this.status = status;
    }

    /**
     * Adds an event to the queue.
     * Notice: The method is synchronized.
     *
     * @param event An instance of type BaseEvent
     * @return true if the Event was correctly inserted
     */
    synchronized boolean add(BaseEvent event) {

        long delta = timeSinceLastInsert();

        if(event == null) {
            Log.e(TAG,"add: cannot add event, is null");
            return false;
        }

        Log.v(TAG,"CHECKPOINT_ADD_EVENT_START trying to add event: "+ event.getName() + "delta from last insert " + delta);

            //set the mLastEventCreateTime of last event created
        status.setLastEventCreateTime(System.currentTimeMillis());

        //add the message to the queue
        boolean ret = queue.addEvent(event.getCreationDateAsString(), event.toJson());

        /*
        * if the queue holds only this event, start the observer and reset the queue age. Checked
        * after the insert: a block sent meanwhile may have emptied the queue since.
        */

        if (queue.checkQueueSize() == 1) {
            queue.startObserver();
            queue.resetQueueAge();
        }

        // The age and expiry values here come from fresh calls and only feed the log.
        String msg = String.format(Locale.UK, "add: ret=%s, queue age: %d, isQueueDataExpired=%s", ret, queue.getQueueAge(), queue.isQueueDataExpired());
        Log.v(TAG, msg);

        if(ret) {
            Log.v(TAG,"CHECKPOINT_ADD_EVENT_END added: " + event.getName());
        }

        return ret;
    }

    private long timeSinceLastInsert() {
        Log.v(TAG, "last time added: " + status.getLastEventCreateTime());
        return System.currentTimeMillis() - status.getLastEventCreateTime();
    }

}
