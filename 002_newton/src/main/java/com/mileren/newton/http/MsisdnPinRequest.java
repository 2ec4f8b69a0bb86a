/*
 * Builds a JSON body holding an msisdn and, in the two-argument form, a pin.
 */
package com.mileren.newton.http;

import com.mileren.newton.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic MSISDN (and PIN) request.
 *
 */
public class MsisdnPinRequest extends Request {
	private static String tag = Request.class.getCanonicalName();
	
	public MsisdnPinRequest(String msisdn) {
		this.json = new JSONObject();
		// An invalid msisdn leaves json as an empty object rather than null, unlike the checks in
		// AuthTokenRequest.
		if(msisdn == null || msisdn.equals("null") || msisdn.length() < 1) {
			Log.e(tag,"Invalid parameter: msisdn");
			return;
		}
		try {
			this.json.put("msisdn", 
					msisdn != null ? msisdn : new String());
		} catch (JSONException e) {
			e.printStackTrace();
			this.json = null;
		}
	}
	
	/**
	 * This form does no validation: a null msisdn or a null pin is stored as an empty string.
	 */
	public MsisdnPinRequest(String msisdn, String pin) {
		this.json = new JSONObject();
		try {
			this.json.put("msisdn", 
					msisdn!=null? msisdn : new String());
			this.json.put("pin", 
					pin!=null? pin : new String());
		} catch (JSONException e) {
			e.printStackTrace();
			this.json = null;
		}
	}
}
