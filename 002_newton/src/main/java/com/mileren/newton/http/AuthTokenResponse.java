/*
 * Parses the token endpoint's JSON reply and exposes the session token, the autologin token and
 * the meta object. A parse failure leaves json null and keeps the parser message in errorMessage,
 * and validate then rejects the response.
 */
package com.mileren.newton.http;

import com.mileren.newton.exceptions.InvalidFlowResponseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Response object for Auth Token Request in the oauth flow
 *
 */
public class AuthTokenResponse extends Response{
	
	private static String tag = AuthTokenResponse.class.getCanonicalName();
	
	private String errorMessage = null;
	
	/**
	 * Build an AuthTokenResponse from a JSON string
	 * @param json is the JSON string
	 */
	public AuthTokenResponse(String json) {
		this.errorMessage = null;
		try {
			this.json = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			this.errorMessage = e.getMessage();
			this.json = null;
		}
	}
	/**
	 * The checks run in this order so toJson is known to be non-null before the getters read from
	 * it; only the first missing piece is reported.
	 */
	public void validate() throws InvalidFlowResponseException{
		if(this.toJson() == null){
			throw new InvalidFlowResponseException("Empty or invalid response body");
		};
		if(this.getNewtonToken() == null){
			throw new InvalidFlowResponseException("Missing or invalid 'newtonToken'");
		}
		if(this.getMetaInfo() == null){
			throw new InvalidFlowResponseException("Missing or invalid 'meta'");
		}
	}
	
	
	public  String getNewtonToken() {
		String t = this.getJsonKeyValue("session_token");
		// An empty string counts as absent, so a session_token of "" returns null and fails
		// validate.
		if(t == null || t.length() <= 0) return null;
		return t;
	}
	public  String getUoToken() {
		String t = this.getJsonKeyValue("autologin_token");
		if(t == null || t.length() <= 0) return null;
		return t;
	}
	
	
	public JSONObject getMetaInfo() {
		return this.getJsonObject("meta");		
	}
	
	/**
	 * Returns null when the key is missing or its value is not an object, after printing the stack
	 * trace.
	 */
	private JSONObject getJsonObject(String key) {
		JSONObject obj = null;
		try {
			obj = this.toJson().getJSONObject(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	
}
