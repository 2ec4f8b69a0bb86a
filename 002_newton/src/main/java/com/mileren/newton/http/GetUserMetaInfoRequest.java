/*
 * Builds the JSON body for fetching a user's meta info, sending the token under the key user_id.
 */
package com.mileren.newton.http;

import com.mileren.newton.exceptions.NewtonException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserMetaInfoRequest extends Request {
	private static String tag = GetUserMetaInfoRequest.class.getCanonicalName();
	public GetUserMetaInfoRequest(String token) throws NewtonException{
		this.json = null;
		if(token == null || token.equals("null") || token.length() < 1) {
			throw new NewtonException("Invalid parameter: token");
		}
		this.json = new JSONObject();
		try {
			this.json.put("user_id", token);
		} catch (JSONException e) {
			e.printStackTrace();
			this.json = null;
			// Rethrowing here means a constructed object always holds a non-null json.
			throw new NewtonException(e.getMessage());
		}
	}
}
