/*
 * Public entry point for queuing events. The constructor builds a DbEventQueue, an EventAdder over
 * it and a BlockConsumer with the configured block size and a listener tied to this manager. add
 * hands each event to the adder and consumes one block as soon as the event is accepted, while
 * flush asks the consumer to take as many items as the queue now holds. errorMode records whether
 * the latest add was rejected. tearDown nulls every field, so no method may be called afterwards.
 */
package com.mileren.newton.queue;

import android.content.Context;
import android.util.Log;

import com.mileren.newton.configurations.ConfigManager;
import com.mileren.newton.events.BaseEvent;
import com.mileren.newton.interfaces.IBasicResponse;

import java.util.concurrent.atomic.AtomicBoolean;

public class EventQueueManager {
    private DbEventQueue queue;

    private AtomicBoolean errorMode;
    private EventAdder adder;
    private BlockConsumer consumer;
    static String TAG = EventQueueManager.class.getSimpleName();

    public EventQueueManager(Context ctx) {
    this.queue = null;
    this.errorMode = new AtomicBoolean(false);
    this.adder = null;
    this.consumer = null;
    Log.i(TAG, "constructor invoked!");
    this.queue = new DbEventQueue(ctx);
    this.queue.setTimeout(ConfigManager.QUEUE_TIMEOUT_EXPIRE_DATA);
    this.adder = new EventAdder(this.queue);
    this.consumer = new BlockConsumer(this.queue);
    this.consumer.setBlockSize(ConfigManager.QUEUE_DEFAULT_BLOCK_SIZE);
    this.consumer.setListener(new BlockConsumer.ConsumerListener(this));
    }

    public void tearDown() {
        Log.i(TAG, "tearDown()");
        // The consumer is torn down before the queue closes the database.
        this.consumer.tearDown();
        this.consumer = null;
        this.adder = null;
        this.queue.tearDown();
        this.queue = null;
    }

    public synchronized void add(BaseEvent event) {
        Log.i(TAG, "add() --- is_in_error_mode: " + this.errorMode);
        this.adder.add(event, new IBasicResponse() {
            public void onSuccess() {
                Log.i(EventQueueManager.TAG, "onSuccess() --- onDataAdded()");
                // A success clears error mode and triggers one block of consumption, so every
                // accepted event is followed by a send attempt.
                errorMode.set(false);
                runConsumerJob();
            }

            public void onFailure() {
                Log.w(EventQueueManager.TAG, "onFailure() --- onDataAdded()");
                errorMode.set(true);
            }
        });
    }

    public void flush() {
        Log.i(TAG, "flush() --- queue size: " + this.queue.getSize());
        consumeQueue();
    }

    private synchronized void consumeQueue() {
        this.consumer.consume(this.queue.getSize(), true);
    }

    final synchronized void runConsumerJob() {
        Log.i(TAG, "run_consumer_job: isEngineRunning=" + this.consumer.isEngineRunning() + ", _block_size=" + this.consumer.getBlockSize() + ",\nqueue size: " + this.queue.getSize() + ", queue age: " + DbEventQueue.getQueueAge() + ", isQueueDataExpired=" + this.queue.isExpired());
        Log.i(TAG, "run_consumer_job: going to consume_1_block.. ");
        this.consumer.consumeBlock();
    }
}
