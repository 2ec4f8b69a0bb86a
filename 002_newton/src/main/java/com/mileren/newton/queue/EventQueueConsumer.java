package com.mileren.newton.queue;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerError;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.logger.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventQueueConsumer {

	private static final String TAG = EventQueueConsumer.class.getCanonicalName();
	private static final boolean printDebugLogs = false;

	private EventQueue queue = null;
	private int block_size = BuildConfig.QUEUE_DEFAULT_BLOCK_SIZE;
	private int _no_network_attempts = 0;
	private final int _no_network_max_attempts = BuildConfig.QUEUE_NO_NETWORK_MAX_ATTEMPTS;
	private BlockCallback eventQueueCallback = null;
	/**
	 * True from the moment a block is handed to the connector until a success or failure handler
	 * finishes. This keeps sends from overlapping.
	 */
	private AtomicBoolean is_retry_running = new AtomicBoolean(false);
	private long chronometer = 0;
	private NewtonConnector connector = null;
	private NewtonUtils newtonUtils = null;

	/**
	 * EventQueueConsumer Constructor
	 *
	 * @param queue
	 * @param connector: connector used to send the events
	 * @param utils: reference to an utility class, used to check the internet connection
	 * @param blockSize
	 * @param cb
	 */
	EventQueueConsumer(EventQueue queue, NewtonConnector connector, NewtonUtils utils, int blockSize, BlockCallback cb ) {
		Log.v(TAG, "INIT");
		this.queue = queue;
		this.connector = connector;
		this.newtonUtils = utils;
		this.block_size = blockSize;
		this.eventQueueCallback = cb;
	}

	/**
	 * Sends a block of events
	 */
	synchronized void consume_1_block(){
		consume_1_block(block_size, false);
	}

	/**
	 * Sends a block of events, when the queue is full enough, expired, or in forced mode
	 * @param elements
	 * @param forcedMode
	 */
	synchronized void consume_1_block(int elements, boolean forcedMode) {

		if( elements < 1 ){
			// Reported as a failed block so the caller is still notified.
			Log.e(TAG, "consume_1_block: invalid elements! [" + elements + "]");
			is_retry_running.set(false);
			eventQueueCallback.onBlockDone(false);
			return;
		}

		// early exit, network is not there
		if(!newtonUtils.hasInternetConnection()){
			// Counts consecutive offline calls. It is reset to 0 only when a call finds a
			// connection.
			_no_network_attempts += 1;
			Log.w(TAG, "consume_1_block: WARN: no internet connection available. Number of attempts/Attempts Max Number=" + _no_network_attempts + "/" + _no_network_max_attempts);
			is_retry_running.set(false);
			eventQueueCallback.onBlockDone(false);
			// Re-arms the age check for a later retry until the attempt limit is reached. After
			// that, no check is set from here.
			if (_no_network_attempts < _no_network_max_attempts) {
				queue.setObserver();
			} else {
				Log.w(TAG, "consume_1_block: WARN: no internet connection available. Max attempts reached!");
			}
			return;
		}

		_no_network_attempts = 0;

		// concurrency handling
		if (is_retry_running.get()) {
			// This is checked after the network test, so an offline call reports failure even
			// while a send is pending.
			Log.v(TAG, "consume_1_block: engine already running, delaying job.");
			eventQueueCallback.onBlockDone(false);
			return;
		}

		// start the action only if: queue full enough, something expired, or in forced mode
		if (!forcedMode) {
			// Under the size threshold and not expired, the method returns without calling
			// onBlockDone.
			if (queue.getQueueSize() < block_size && !queue.isQueueDataExpired()) {
				return;
			}
		} else {
			Log.v(TAG, "consume_1_block: forcedMode");
		}

		// Set before the asynchronous post. It is cleared by consume_1_block_on_success or
		// consume_1_block_on_failed, or below when nothing was read.
		is_retry_running.set(true);
		chronometer = System.currentTimeMillis();

		String logstr = String.format(Locale.UK, "consume_1_block: m_block size: %d, queue size: %d, elements: %d",
				block_size, queue.getQueueSize(), elements );
		Log.v(TAG, logstr);

		// cap to the maximum number of events accepted by the server
		elements = elements > BuildConfig.HTTPCLIENT_MAX_EVENTS_ACCEPTED ? BuildConfig.HTTPCLIENT_MAX_EVENTS_ACCEPTED : elements;

		// thread-safe retrieval of up to `elements` events to be sent
		List<JSONObject> eventsToSend = queue.get_block(elements);

		// get_block may return fewer events than requested, or none if every row was malformed. In
		// the empty case nothing is sent and no callback is made.
		if( eventsToSend.size() > 0 ){
			Log.v(TAG, "consume_1_block: sendEvent request sent, waiting for eventQueueCallback..");
			consume_block(eventsToSend);
		} else {
			is_retry_running.set(false);
			Log.w(TAG, "consume_1_block: events list is empty");
		}
	}

	private synchronized void consume_block(final List<JSONObject> block) {
		JSONArray array = new JSONArray(block);

		connector.sendAsyncPost(NewtonEndpointType.EVENTS_TRACK_BULK, array, new IConnectorCallback() {
			@Override
			public void onSuccess(NewtonServerResponse response) {
				if (response instanceof NewtonServerJsonResponse) {
					Log.w(TAG, ((NewtonServerJsonResponse) response).getResponseBody().toString());
				}
				// The block is purged before the token refresh is requested.
				consume_1_block_on_success(block);

				// status 205 asks for a token refresh
				if ( response.getCode() == 205 && eventQueueCallback != null ) {
					eventQueueCallback.onRefreshNeeded();
				}
			}

			@Override
			public void onFailure(NewtonError error) {
				if (error instanceof NewtonServerError) {

					long status_code = error.getStatusCode();
					Log.e(TAG, "onFailure: "+status_code);
					// client errors (except 408) are not retried: the block is purged
					if( (status_code > 300) &&
						(status_code < 500) &&
						(status_code != 408) ){
						// For example, 400 or 404 purges the block, while 300, 408, 500 and 503
						// keep it and bump its retry counter.
						consume_1_block_on_success(block);
					} else {
						consume_1_block_on_failed(block);
					}
				} else {
					Log.e(TAG, "onFailure: "+error.getInfo());
					consume_1_block_on_failed(block);
				}
			}
		});
	}

	/**
	 * When purgeQueue is true, the block's rows are deleted; when false, only their retry counters
	 * are incremented. Returns false if any event lacks creation_date.
	 */
	private synchronized boolean reset_block(List<JSONObject> block, boolean purgeQueue){
		boolean ret = true;

		try {
			if (purgeQueue)
				queue.remove(block);
			else
				queue.incrementRetryCounter(block);

		} catch (JSONException e) {
			Log.e(TAG, "Error while reset_block() " + e.getMessage());
			ret = false;
		}
		return ret;
	}

	private long getElapsed(){
		long elapsed = (System.currentTimeMillis()-chronometer);
		return elapsed;
	}

	/**
	 * Function notifying success when forward of updates to server backend happens without errors
	 * @param block reference to pass to drop function
	 */
	private synchronized void consume_1_block_on_success(List<JSONObject> block) {

		String logstr = String.format(Locale.UK,"consume_1_block_on_success: block size: %d queue size: %d, elapsed: %d Ms.",
				block_size, queue.getQueueSize(), getElapsed() );
		Log.v(TAG, logstr);

		queue.stopObserver();
		// The callback receives false when the purge failed, even though the send succeeded.
		boolean ret = reset_block(block, true);
		is_retry_running.set(false);
		eventQueueCallback.onBlockDone(ret);

	}

	/**
	 * Function notifying failure of networked operation
	 * @param block the block whose retry counter is incremented
	 */
	private synchronized void consume_1_block_on_failed(List<JSONObject> block) {

		String logstr = String.format(Locale.UK,"consume_1_block_on_failed: block size: %d queue size: %d, elapsed: %d Ms.",
				block_size, queue.getQueueSize(), getElapsed());
		Log.w(TAG, logstr );

		// Re-arms the age check so the failed block is retried later. A check that is already
		// running is left as is.
		if( !queue.hasObserverActive() ) {
			queue.setObserver();
		}

		reset_block(block, false);
		is_retry_running.set(false);
		// Always reported as failed, whatever reset_block returned.
		eventQueueCallback.onBlockDone(false);
	}
}
