package com.mileren.newton.queue;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.logger.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends queued events to the server in blocks. The running flag keeps at most one request in
 * flight.
 */
class BlockConsumer {

    private static final String TAG = BlockConsumer.class.getCanonicalName();
    private QueueAgeTracker queue = null;
    private int blockSize = BuildConfig.QUEUE_DEFAULT_BLOCK_SIZE;
    private int attempts = 0;
    private final int maxAttempts = BuildConfig.QUEUE_NO_NETWORK_MAX_ATTEMPTS;
    private BlockCallback callback = null;
    private AtomicBoolean running = new AtomicBoolean(false);
    private long startTime = 0;
    private NewtonConnector connector = null;
    private NewtonUtils utils = null;

    /**
     * Constructor.
     *
     * @param queue The queue associated with the consumer
     * @param connector The HTTP connector used to send the blocks
     * @param utils The utilities used to check the internet connection
     * @param blockSize The number of elements to be put in the block
     * @param callback A queue callback where the actions to be performed
     *                 on data sent are implemented
     */
    BlockConsumer(
            QueueAgeTracker queue,
            NewtonConnector connector,
            NewtonUtils utils,
            int blockSize,
            BlockCallback callback) {

        Log.v(TAG,"INIT");

        this.queue = queue;
        this.connector = connector;
        this.utils = utils;
        this.blockSize = blockSize;
        this.callback = callback;
    }

    synchronized void consumeNextBlock() {
        consumeBlock(this.blockSize, false);
    }

    /**
     * Consumes/sends a block of data to the Newton Server.
     *
     */
    synchronized void consumeBlock(int blockSize, boolean forced) {

        if(blockSize < 1) {
            Log.e(TAG, "consume_1_block: invalid elements! ["+blockSize+"]");
            running.set(false);
            this.callback.onBlockDone(false);
            return;
        }

        // With no connection, every call counts an attempt and restarts the observer while
        // attempts stay below maxAttempts. With maxAttempts 3, the first two calls restart it and
        // the third does not. The first call that finds a connection resets the count.
        if (!utils.hasInternetConnection()) {
            //set the flag (now we have past attempt)
            attempts++;
            Log.w(TAG, "consume_1_block: WARN: no internet connection available. Number of attempts/Attempts Max Number="+attempts+"/"+maxAttempts);
            running.set(false);

            this.callback.onBlockDone(false);

            if (attempts < maxAttempts) {
                queue.startObserver();
            } else {
                Log.w(TAG, "consume_1_block: WARN: no internet connection available. Max attempts reached!");
            }
            // Something went wrong so we can exit the method
            return;
        }

        attempts = 0;

        // A call made while a request is pending reports failure and returns. That ends the chain
        // in EventQueueManager.
        if(running.get()) {
            //already running, delaying the job
            Log.v(TAG, "consume_1_block: engine already running, delaying job.");
            this.callback.onBlockDone(false);
            return;
        }

        // A non-forced send waits until the queue holds at least a full block or its data has
        // expired. It returns without any callback.
        if(!forced) {
            //not a forced send operation
            if(queue.checkQueueSize() < this.blockSize && !queue.isQueueDataExpired())
            {
                return;
            }
        } else {
            Log.v(TAG, "consume_1_block: forcedMode");
        }

        // Set before fetching the block. Each path after this clears it: an empty block here,
        // onBlockSuccess, or onBlockFailure.
        running.set(true);

        //Initialize the start time
        startTime = System.currentTimeMillis();

        String log_msg = String.format(
            java.util.Locale.UK,
                "consume_1_block: m_block size: %d, queue size: %d, elements: %d",
            this.blockSize,
            queue.checkQueueSize(),
            blockSize);

        Log.v(TAG, log_msg);

        // The size is capped by the server limit: a blockSize of 50 with a cap of 20 fetches 20
        // rows.
        int elements = blockSize;

        if (blockSize > BuildConfig.HTTPCLIENT_MAX_EVENTS_ACCEPTED) {
            elements = BuildConfig.HTTPCLIENT_MAX_EVENTS_ACCEPTED;
        }

        List<JSONObject> bulk = queue.getBlock(elements);

        //there is something to sendEvent...
        if(bulk.size() > 0) {
                    Log.v(TAG, "consume_1_block: sendEvent request sent, waiting for eventQueueCallback..");
                    sendBlock(bulk);
        } else {
            //nothing to sendEvent
            running.set(false);
            Log.w(TAG, "consume_1_block: events list is empty");
        }
    }

    /**
     * send one block to the Newton server
     * @param bulk_data the events of the block
     */
    private synchronized void sendBlock(final List<JSONObject> bulk_data) {

        // tracking/bulk is the default HTTP service to be invoked for sending
        // events to the Newton backend

        JSONArray jsonArray = new JSONArray(bulk_data);

        /*
        *   sending the bulk request to Newton
        */

        connector.sendAsyncPost(NewtonEndpointType.EVENTS_TRACK_BULK, jsonArray,
            new IConnectorCallback() {
                @Override
                public void onSuccess(NewtonServerResponse response) {

                    if( response instanceof NewtonServerJsonResponse) {
                        Log.w(TAG, ((NewtonServerJsonResponse) response).getResponseBody().toString());
                    }

                    // The block is deleted before a 205 asks for a token refresh, so those events
                    // are not sent again.
                    onBlockSuccess(bulk_data);

                    if(response.getCode() == 205) {
                        if (callback != null) {
                            callback.onRefreshNeeded();
                        }
                    }
                }

                @Override
                public void onFailure(NewtonError error) {

                    //now check if there was a network error
                    if(error.getStatusCode() != 0) {
                        long status = error.getStatusCode();
                        Log.e(TAG, "onFailure: " + status);

                        // Codes 301 to 499, except 408, delete the block as if it were sent, so
                        // data the server rejects is not retried. 408, 5xx and other codes keep
                        // the rows and raise their retry count. A status of 0 means no HTTP status
                        // came back.
                        if(status > 300 && status < 500 && status != 408) {
                            onBlockSuccess(bulk_data);
                        } else {
                            onBlockFailure(bulk_data);
                        }

                    } else {
                        Log.e(TAG, "onFailure: " + error.getInfo());
                        onBlockFailure(bulk_data);
                    }

                }
            });
    }

    /**
     * reset the old data
     */
    private synchronized boolean resetBlock(List<JSONObject> oldData, boolean purge) {
        // purge true deletes the block and false raises its retry count. A JSONException, for
        // example from an event without creation_date, returns false.
        boolean ret = true;
        try {
            if(purge){
                queue.deleteBlock(oldData);
            } else {
                queue.incrementBlockRetry(oldData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while reset_block() "+e.getMessage());
            ret = false;
        }
        return ret;
    }

    private long elapsedSinceStart() {
        return System.currentTimeMillis() - startTime;
    }

    private synchronized void onBlockSuccess(List<JSONObject> bulk_data) {
        String log_msg = String.format(java.util.Locale.UK,
            "consume_1_block_on_success: block size: %d queue size: %d, elapsed: %d Ms.",
            blockSize,
            queue.checkQueueSize(),
            elapsedSinceStart());
        Log.v(TAG, log_msg);

        queue.stopObserver();

        boolean success = resetBlock(bulk_data, true);

        running.set(false);
        // Passing success on lets the manager chain the next block.
        callback.onBlockDone(success);
    }

    private synchronized void onBlockFailure(List<JSONObject> bulk_data) {

        String log_msg = String.format(java.util.Locale.UK,
            "consume_1_block_on_failed: block size: %d queue size: %d, elapsed: %d Ms.",
            blockSize,
            queue.checkQueueSize(),
            elapsedSinceStart());
        Log.w(TAG, log_msg);

        //only restart if needed
        if(!queue.hasObserverActive()) {
            queue.startObserver();
        }

        resetBlock(bulk_data, false);
        running.set(false);
        callback.onBlockDone(false);
    }
}
