/*
 * Sends payment requests for the current user to the server and relays the results to app
 * callbacks. Each request builds a JSON body whose user_id is the token from NewtonStatus, posts
 * it asynchronously through NewtonConnector to a payment endpoint, and maps the connector's
 * success or failure onto the given callback. Receipt objects come from
 * NewtonUtils.buildReceiptJson, either Base64-encoded by serializePayment or nested directly by
 * addPayment.
 */
package com.mileren.newton;

import android.util.Base64;

import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IUserPayingCallBack;
import com.mileren.newton.interfaces.PaymenCallbacks;
import com.mileren.newton.interfaces.PaymentManagerInterface;
import com.mileren.newton.logger.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager implements PaymentManagerInterface{
	
	NewtonConnector connector=null;
	private final NewtonUtils utils;
	private final NewtonStatus status;
	/**
	 * These key names are shared with NewtonUtils.buildReceiptJson, so both sides of a receipt use
	 * the same JSON fields.
	 */
	public static final String OFFERID = "offerId";
	public static final String RECEIPT = "receipt";



	/**
	 * getOfferFor uses this marketplace code when it is given none.
	 */
	public static final String MARKETPLACE = "googlePlay";
	
	PaymentManager(NewtonConnector conn, NewtonStatus st, NewtonUtils u){
		utils = u;
		connector = conn;
		status = st;
	}

	/**
	 * Serialize a payment
	 */
	public String serializePayment(String offerId,	String purchase) throws UnsupportedEncodingException {
		JSONObject jsonReceipt = null;
		try {
			jsonReceipt = utils.buildReceiptJson(offerId, purchase);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        // Base64.DEFAULT inserts a line break every 76 output characters and ends with a newline,
        // so most receipts produce a multi-line result.
        return Base64.encodeToString(jsonReceipt.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
	}

	/**
	 * Calls getOfferFor without specifying the marketplace
	 * for the current user set on NewtonStatus.
	 * @param item_id
	 * @param callbacks
	 */
	public void getOfferFor(String item_id, PaymenCallbacks callbacks){
		getOfferFor(item_id, null, callbacks);
	}

	/**
	 * Requests the offers for the given native item
	 * for the current user set on NewtonStatus.
	 * @param item_id
	 * @param market_code
	 * @param callbacks
	 */
	@Override
	public void getOfferFor(String item_id, String market_code, final PaymenCallbacks callbacks) {
		if (market_code == null) {
			market_code = MARKETPLACE;
		}
		JSONObject jin = new JSONObject();

		// A JSONException is only printed, so the request is still posted with whatever fields
		// were added before the failure.
		try {
			jin.put("user_id", status.getCurrentUserToken());
			jin.put("native_item_id", item_id);
			jin.put("marketplace", market_code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		connector.sendAsyncPost(NewtonEndpointType.PAYMENT_GET_OFFER, jin, new IConnectorCallback() {
			
			@Override
			public void onSuccess(NewtonServerResponse response) {
				callbacks.onSuccess(response);
			}
			@Override
			public void onFailure(NewtonError error) {
				// The NewtonError is dropped here, so the callback learns only that the call
				// failed.
				callbacks.onError();
			}
		});
	}

	/**
	 * Use this method to add a google  payment for the current application.
	 * @param receipt user purchase receipt
	 * @param callbacks
	 */
	public void addPayment(String receipt, final PaymenCallbacks callbacks) throws UnsupportedOperationException{
		
		JSONObject jin = new JSONObject();
		try {
			jin.put("user_id", status.getCurrentUserToken());
			// receipt must be JSON whose developerPayload string becomes the offerId, and the
			// whole receipt is nested as an object rather than Base64-encoded as in
			// serializePayment. If parsing fails, the request is sent without serialized_receipt.
			jin.put("serialized_receipt", utils.buildReceiptJson(new JSONObject(receipt).getString("developerPayload"), receipt));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		
		connector.sendAsyncPost(NewtonEndpointType.PAYMENT_ADD_PAYMENT, jin, new IConnectorCallback() {
			
			@Override
			public void onSuccess(NewtonServerResponse response) {
				Log.d(getClass().getName(), "payment added");
				callbacks.onSuccess(response);
			}
			
			@Override
			public void onFailure(NewtonError error) {
				Log.e(getClass().getName(), "failed to add payment");
				callbacks.onError();
			}
		});
	}

	/**
	 * Verify if the current user is paying for the application
	 * @param callback 
	 */
	public void isUserPayingForDefault(final IUserPayingCallBack callback) {
		JSONObject jin = new JSONObject();
		try {
			jin.put("user_id", status.getCurrentUserToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		connector.sendAsyncPost(NewtonEndpointType.PAYMENT_IS_PAYING_FOR, jin, new IConnectorCallback() {
			
			@Override
			public void onSuccess(NewtonServerResponse response) {
				// Assumes the connector returns a JSON response for this endpoint; any other
				// response type throws ClassCastException inside this callback.
				NewtonServerJsonResponse jsonResponse = (NewtonServerJsonResponse) response;
				NewtonPaymentObj paymentObj = new NewtonPaymentObj(jsonResponse);
				callback.onSuccess(paymentObj);
			}
			@Override
			public void onFailure(NewtonError error) {
				Log.e(getClass().getName(), "failed isUserPayingForDefault");
				callback.onFailure(error);
			}
		});
		
	}
	
}
