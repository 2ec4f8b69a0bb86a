/*
 * Wraps a user meta info JSON object. The static factories parse a string into it and return null
 * on malformed input instead of throwing.
 */
package com.mileren.newton.http;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserMetaInfoResponse extends Response {
 
	private static String tag = GetUserMetaInfoResponse.class.getCanonicalName();
	
	public GetUserMetaInfoResponse(JSONObject json) {
		this.json = json;
	}
	
	@Override
	public String toString() {
		return this.toJson() == null ? null : this.toJson().toString();
	}
	
	
	/**
	 * The no-argument form parses a fixed default: login not created and flow "custom".
	 */
	public static GetUserMetaInfoResponse fromJsonString(){
		return GetUserMetaInfoResponse.fromJsonString("{login: {created: false, flow: \"custom\"}}");
	}
	public static GetUserMetaInfoResponse fromJsonString(String json){
		JSONObject o;
		try {
			o = new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
		return new GetUserMetaInfoResponse(o);
	}


	
}
