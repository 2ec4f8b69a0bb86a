package com.mileren.newton.queue;

import android.content.Context;

import com.mileren.newton.exceptions.genericException;
import com.mileren.newton.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles data coming from a SQLite DB, storing there the events waiting to be send to backend server.
 */
class EventQueue implements QueueAgeObserver.IQueAgeObserver {
	private static String TAG = EventQueue.class.getCanonicalName();
	private QueueAgeObserver.IQueAgeObserver queueAgeHandler = null;
	private CrudAdapter crud; //access to DB-SQLite


	private QueueAgeObserver queAgeObserver = null;
	private long queue_age                  = 0;
	private long queue_validity_time        = 0;


	/**
	 * called by QueueAgeObserver when its timeout expires
	 */
	@Override
	public void onTimeoutEvent(){
		Log.v(TAG, "onTimeoutEvent()");

		// if the queue data is not yet expired, force the 'expired' state
		if( !isQueueDataExpired() ) {
			// queue_age becomes a small absolute time, so the next age reads as huge. With a
			// validity of 60000, queue_age becomes 60100, and getQueueAge() returns roughly the
			// current epoch millis minus 60100, far above 60000.
			queue_age = queue_validity_time + 100;
		}

		if (queueAgeHandler != null){
			queueAgeHandler.onTimeoutEvent();
		}
	}

	/**
	 * Constructor
	 * @param ctx Caller Context
	 * @param queueAgeHandler A callback function reference
	 */
	EventQueue(Context ctx, QueueAgeObserver.IQueAgeObserver queueAgeHandler) {
		Log.v(TAG, "INIT");
		if( ctx == null ) {
			throw new genericException("Invalid context!");
		}
		if( queueAgeHandler == null ) {
			throw new genericException("QueueAgeHandler cannot be null!");
		}
		this.crud = new CrudAdapter(ctx);
		this.crud.DumpToLog();

		//queue age checking
		this.queAgeObserver = new QueueAgeObserver(this);
		// isQueueEmpty() goes through getQueueSize(), which also restarts the queue age when the
		// table is empty.
		if ( ! isQueueEmpty() ) {
			Log.v(TAG, "constructor check: queue contains some events to be processed.");
			setObserver();
		}

		this.queueAgeHandler = queueAgeHandler;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.v(TAG, "finalize()");
	}


	//------------------------------------------------------------------------------------------------
	// Queue Age operations

	/**
	 * Acts as initializer, allowing to set a common queue validity time reference
	 * @param timespanMillisec: the queue age threshold
	 */
	void setQueueValidityTime(long timespanMillisec){
		queue_validity_time = timespanMillisec;
	}

	/**
	 * It simply notifies the time when the queue started to be populated
	 */
	void resetQueueAge(){
		Log.v(TAG, "resetQueueAge()");
		queue_age = System.currentTimeMillis();
	}

	/**
	 * Retrieves the time elapsed from the event/queue start
	 * @return difference between current system time and the queue age time field
	 */
	long getQueueAge(){
		// queue_age is an absolute epoch time. While it is still 0, the result is the whole
		// current epoch time, so the data reads as expired.
		return System.currentTimeMillis() - queue_age;
	}

	/**
	 * Main function checking expiration status
	 * @return true if the (current - created) time difference is greater than queue validity set
	 */
	boolean isQueueDataExpired(){
		// The comparison is strict, so an age exactly equal to the validity time is not yet
		// expired.
		boolean ret = (getQueueAge() > queue_validity_time);
		String logstr = String.format(Locale.UK, "isQueueDataExpired(): ret=%s",""+ret );
		Log.v(TAG, logstr);
		return ret;
	}

	//------------------------------------------------------------------------------------------------
	// Database operations

	/**
	 * Wraps DB, as it does with other related interactions, by getting the counter value
	 * @return number of entries present in DB table
	 */
	int getQueueSize() {

		int size = crud.getSize();
		// Every size query has this side effect, including those made only for log messages.
		if( size < 1 ) {
			// an empty queue restarts its age
			resetQueueAge();
		}

		return size;
	}

    boolean isQueueEmpty() {
        return (getQueueSize() < 1);
    }

	void setObserver(){
		queAgeObserver.setObserver(queue_validity_time);
	}

	void stopObserver(){
		Log.v(TAG, "stopObserver()");
	}

	boolean hasObserverActive(){
		boolean ret = queAgeObserver.isRunning();
		Log.v(TAG, "hasObserverActive(): ret="+ret);
		return ret;
	}

	/**
	 * Wraps lower level operation exposed by relative CRUD class
	 * @param key key element reference in DB table
	 * @param data data to BLOB into a specific field
	 * @return true if addition is successful
	 */
	boolean add(String key, JSONObject data) {
		return crud.addEvent(key, data);
	}

	void removeAll(){
		crud.remove_all();
	}

	/**
	 * purges the events
	 * @param obj what to purge
	 * @throws JSONException
	 */
	void remove(JSONObject obj) throws JSONException {
		// Events are keyed by their creation_date field. If it is missing, JSONException is thrown
		// and nothing is deleted.
		crud.deleteByKey(obj.getString("creation_date"));
	}

	/**
	 * purges the events
	 * @param objs what to purge
	 * @throws JSONException
	 */
	void remove(List<JSONObject> objs) throws JSONException {

		// All keys are read before any deletion. If one object lacks creation_date, the method
		// throws and no row in the list is deleted.
		String keys[] = new String[objs.size()];
		for( int i = 0; i < objs.size(); i++ ){
			keys[i] = objs.get(i).getString("creation_date");
		}
		crud.deleteByKeys(keys);
	}

	/**
	 * deletes an event by providing a key
	 * @param id: self-generated by SQLite engine
	 */
	private void removeById(String id){
	}

	/**
	 * Increment the internal counter which stores the number of retries to notify the same event
	 * over and over again.
	 * @param obj
	 * @throws JSONException
	 */
	void incrementRetryCounter(JSONObject obj) throws JSONException {
		crud.incrementRetryCounter(obj.getString("creation_date"));
	}

	/**
	 * Batch version of incrementRetryCounter, it iterates the list of events, getting the keys
	 * to pass as array to the lowLevel method of CRUD class
	 * @param objs: the list of events
	 * @throws JSONException
	 */
	void incrementRetryCounter(List<JSONObject> objs) throws JSONException {
		// As with remove(List), one object without creation_date throws before any counter is
		// incremented.
		String keys[] = new String[objs.size()];
		for( int i = 0; i < objs.size(); i++ ){
			keys[i] = objs.get(i).getString("creation_date");
		}
		crud.incrementRetryCounter(keys);
	}


	/**
	 * called by EventQueueConsumer, it instantiates and add the elements to the result list
	 * Note that `synch` keyword is important in a multi-thread environment
	 * @param elements number of maximum elements to be retrieved from the storage
	 * @return a ready-to-be-sent list of elements
	 */
	synchronized List<JSONObject> get_block(int elements) {

		int difference = 0;
		List<String> block = crud.getBlock(elements);
		List<JSONObject> ret = new ArrayList<>( block.size() );
		long db_row_id = -1; /// used by JSONException to delete the malformed row

		for (String data : block){
			// The limit of 2 keeps commas inside the JSON body. For example,
			// "12,{\"a\":1,\"b\":2}" gives id 12 and the whole object.
			String[] splitted = data.split(",",2);
			JSONObject jobj;
			String jsonString;

			// each entry is "<row id>,<json>"; malformed entries are skipped
			try {

				jsonString = splitted[1].trim();
				// The body is read before the id, so a JSONException below always carries this
				// row's id for deleteById.
				db_row_id = Long.parseLong( splitted[0].trim() );
				// A non-positive id is only logged, and the row is still returned.
				if( db_row_id < 1 ){
					Log.e(TAG, "checkBlockIntegrity: id parse failed!");
				}
				jobj = new JSONObject(jsonString);
				ret.add(jobj);

			} catch (JSONException jse) { /// invalid json body: the row is deleted

				Log.e(TAG, "Error retrieving data: " + jse.getMessage());
				crud.deleteById( db_row_id );

			} catch (Exception ex) { /// missing separator or invalid row id

				// Rows failing here are not deleted, unlike rows with an invalid JSON body.
				Log.e(TAG, "checkBlockIntegrity: "+ ex.getMessage());
			}
		}

		// The returned list can be shorter than the rows read; the difference counts the rows
		// skipped.
		difference = block.size() - ret.size();
		if (difference > 0) {
			String logstr = String.format(Locale.UK, "checkBlockIntegrity purged %d elements from the block", difference);
			Log.w(TAG, logstr );
		}

		return ret;
	}
}
