package com.mileren.newton.queue;

import android.content.Context;

import com.mileren.newton.logger.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks how long data has waited since the queue was last seen empty. It wraps CrudAdapter and
 * relays observer timeouts to the manager.
 */
class QueueAgeTracker implements TimeoutObserver.TimeoutListener {

    private static String TAG = QueueAgeTracker.class.getCanonicalName();

    @Override
    public void onTimeout() {
       Log.v(TAG,"onTimeoutEvent()");

        // Forces expiry on the next check. With expiryMillis 60000, queueStartTime becomes 60100
        // and the age is roughly the current epoch time, far above 60000, so a partial block gets
        // sent.
        if(!isQueueDataExpired()) {
            queueStartTime = expiryMillis + 100;
        }

        // The listener runs after that adjustment, so consumeNextBlock sees the queue as expired.
        if(timeoutListener != null) {
            timeoutListener.onTimeout();
        }
    }

    private CrudAdapter adapter;
    private TimeoutObserver.TimeoutListener timeoutListener = null;
    private TimeoutObserver observer = null;

    private long queueStartTime = 0;
    private long expiryMillis = 0;

    /**
     * Constructor.
     *
     * @param context The context used to access the local storage
     * @param handler Listener notified when the queue timeout fires
     * @throws RuntimeException if the context or the handler is null
     */
    QueueAgeTracker(Context context, final TimeoutObserver.TimeoutListener handler) {

        Log.v(TAG, "INIT");

        if(null == context) {
            throw new RuntimeException("Invalid context!");
        }

        if(handler != null)
        {
            adapter = new CrudAdapter(context);
            adapter.DumpToLog(); //dump content @ startup
            observer = new TimeoutObserver(this);

            // Rows left from an earlier run start the observer here. queueStartTime then stays 0,
            // so the queue counts as expired at once.
            if(!isQueueEmpty()) {
                Log.v(TAG,"constructor check: queue contains some events to be processed.");
                startObserver();
            }

            // The listener is set only after the observer may have started. A timeout during
            // construction finds it null and is not relayed.
            this.timeoutListener = handler;

        } else {
            throw new RuntimeException("QueueAgeHandler cannot be null!");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.v(TAG, "finalize()");
    }

    /**
     * Sets the expiry time of the queue data in milliseconds.
     */
    void setExpiry(long expiryMillis) {
        this.expiryMillis = expiryMillis;
    }

    /**
     * Sets the start time for the queue age
     * This is the time that will be used to calculate
     * the queue age in milliseconds.
     *
     */
    void resetQueueAge() {
        Log.v(TAG, "resetQueueAge()");
        queueStartTime = System.currentTimeMillis();
    }

    /**
     * Returns the queue age in milliseconds, generated
     * using the system time and the startTime that is set upon
     * insertion of the first element in the queue
     *
     * @return the age of the queue
     */
    long getQueueAge() {
        // Until resetQueueAge runs, queueStartTime is 0 and the age equals the current epoch
        // time.
        return System.currentTimeMillis() - queueStartTime;
    }

    /**
     * Checks to see if the queue is expired.
     *
     * @return true if queue has expired
     */
    boolean isQueueDataExpired() {

        boolean ret = getQueueAge() > expiryMillis;

        String msg = String.format(
                java.util.Locale.UK,
                    "isQueueDataExpired(): ret=%s",ret+"");

        Log.v(TAG, msg);

        return ret;
    }

    /**
     *
     * @return the queue size
     */
    int checkQueueSize() {

        int ret = adapter.getSize();

        // Every size check that finds the queue empty restarts the age clock, so the age counts
        // from the moment the queue was last seen empty.
        if(ret < 1) {
            resetQueueAge();
        }

        return ret;
    }

    boolean isQueueEmpty() {
        return checkQueueSize() < 1;
    }

    /**
     * Starts the timer to check upon
     * queue expiry at specific time intervals
     */
    void startObserver() {
        observer.startObserver(expiryMillis);
    }

    void stopObserver() {
        Log.v(TAG, "stopObserver()");
    }

    boolean hasObserverActive() {
        boolean ret = observer.isActive();
        Log.v(TAG, "hasObserverActive(): ret=" + ret);
        return  ret;
    }

    boolean addEvent(String key, JSONObject http_data) {
        return adapter.addEvent(key, http_data);
    }

    /**
     * delete a block of event
     * @param block the events to delete
     */
    void deleteBlock(List<JSONObject> block) throws JSONException {

        // Rows are keyed by each event's creation_date field. That value must equal the data_key
        // stored at insert time, or no row matches.
        String[] allkeys = new String[block.size()];

        for(int i = 0; i < block.size(); i++) {
            allkeys[i] = block.get(i).getString("creation_date");
        }

        adapter.deleteByKeys(allkeys);
    }

    void incrementBlockRetry(List<JSONObject> block) throws JSONException {

        String[] allkeys = new String[block.size()];

        for(int i = 0; i < block.size(); i++) {
            allkeys[i] = block.get(i).getString("creation_date"); //creation_date field
        }

        // Retries are counted all or nothing: if any key is missing from storage, no row is
        // incremented.
        adapter.incrementRetryCounter(allkeys);
    }

    /**
     * return a block of events to send, parsing each stored element
     * and purging the ones that are not valid JSON
     * @param block_size the maximum number of events to retrieve
     * @return the list of JSON events to send
     */
    synchronized List<JSONObject> getBlock(int block_size) {

        // Synchronized so concurrent callers do not build blocks from the same rows at once.
        List<String> rows = adapter.getBlock(block_size);

        /**
         * now check that every JSON is valid
         */
        List<JSONObject> verified = new ArrayList<JSONObject>(rows.size());

        long checked_id = -1;

        for (String item : rows )
        {
            String[] split     = null;
            String   json_data = null;

            // The limit of 2 splits only on the first comma, so commas inside the JSON stay in
            // split[1].
            split = item.split(",", 2);

            try {

                //the HTTP json data
                json_data = split[1].trim();
                //the HTTP data ID
                checked_id = Long.parseLong(split[0].trim());

                // check id parsing
                if(checked_id < 1) {
                    Log.e(TAG, "checkBlockIntegrity: id parse failed!");
                }

                verified.add(new JSONObject(json_data));

            } catch (JSONException e) {
                // Invalid JSON is deleted from storage by the id parsed in this iteration. Other
                // errors, such as a missing comma or a non-numeric id, only drop the entry from
                // this block and leave the row stored.
                Log.e(TAG, "Error retrieving data: " + e.getMessage());
                //remove invalid element from DB
                adapter.deleteById(checked_id);
            } catch (Exception e) {
                Log.e(TAG, "checkBlockIntegrity: " + e.getMessage());
            }
        }

        // The difference counts both deleted and merely skipped entries.
        int dif = rows.size() - verified.size();

        if(dif > 0) {
            String warn = String.format(java.util.Locale.UK, "checkBlockIntegrity purged %d elements from the block", dif);
            Log.w(TAG, warn);
        }

        return verified;
    }
}
