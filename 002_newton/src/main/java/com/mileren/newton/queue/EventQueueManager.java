package com.mileren.newton.queue;

import android.content.Context;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.logger.Log;

/**
 * Manager of the event queue.
 */
public class EventQueueManager {

    /**
     * the tag for logging
     */
    private static final String TAG = EventQueueManager.class.getCanonicalName();

    private QueueAgeTracker ageTracker = null;
    private EventInserter eventInserter = null;
    private BlockConsumer blockConsumer = null;
    private NewtonStatus status = null;

    /**
     * Manager of the event queue
     * @param context The context (used to access the {@link CrudAdapter})
     * @param connector The HTTP connector used to sendEvent events to the Newton server
     * @param utils The utilities used to ensure the server connectivity
     * @param status Custom manager of the status, used to keep updated information on the current state of the Newton system
     */
    public EventQueueManager(
            Context context,
            NewtonConnector connector,
            NewtonStatus status,
            NewtonUtils utils) {

        Log.v(TAG,"INIT");

        this.status = status;

        // The tracker's timeout sends the next block. blockConsumer is assigned only after the
        // tracker exists, so the null check covers a timeout that arrives before then.
        ageTracker = new QueueAgeTracker(context,
            new TimeoutObserver.TimeoutListener() {
                @Override
                public void onTimeout() {
                    if(blockConsumer != null) {
                        blockConsumer.consumeNextBlock();
                    }
                }
            });

            // The tracker's constructor may already have started its observer with expiryMillis
            // still 0, because this setter only runs after construction.
            ageTracker.setExpiry(BuildConfig.QUEUE_TIMEOUT_EXPIRE_DATA);

            eventInserter =  new EventInserter(ageTracker, status);

            blockConsumer = new BlockConsumer(
                ageTracker,
                connector,
                utils,
                BuildConfig.QUEUE_DEFAULT_BLOCK_SIZE, new BlockCallback() {
                    // A successful block chains straight into the next one, so the queue drains in
                    // back-to-back sends. A failure ends the chain until a timeout or a new add.
                    @Override
                    public void onBlockDone(boolean success) {
                        if(success) {
                            blockConsumer.consumeNextBlock();
                        }
                    }

                    @Override
                    public void onRefreshNeeded() {

                        Log.v(TAG,"triggerRefreshToken()");
                        // The current token is invalidated before the refresh is triggered.
                        status.invalidateCurrentUserToken();
                        status.triggerRefreshToken();
                    }
                });
    }

    /**
     * Stores a new event in the queue and then tries to send
     * a block of events to the Newton server
     * @param event of type BaseEvent to insert in the queue
     * @throws Exception if the event could not be inserted in the queue
     */
    public void add(BaseEvent event) throws Exception {
        // Every successful insert tries a send. The consumer only sends when the queue holds a
        // full block or its data has expired.
        if(eventInserter.add(event)) {
            blockConsumer.consumeNextBlock();
        } else {
            throw new Exception("Error while inserting in the EventQueue");
        }
    }

}
