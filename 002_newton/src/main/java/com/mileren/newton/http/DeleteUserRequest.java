/*
 * Builds the JSON body for deleting a user, sending the given token under the key user_id.
 */
package com.mileren.newton.http;

import com.mileren.newton.exceptions.NewtonException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteUserRequest extends Request {
	private static String tag = DeleteUserRequest.class.getCanonicalName();
	
	public DeleteUserRequest(String token) throws NewtonException{
		this.json = null;
		// Unlike AuthTokenRequest, a null, empty or "null" token throws NewtonException rather
		// than leaving json null.
		if(token == null || token.equals("null") || token.length() < 1) {
			throw new NewtonException("Invalid parameter: token");
		}
		this.json = new JSONObject();
		try {
			this.json.put("user_id", token);
		} catch (JSONException e) {
			e.printStackTrace();
			this.json = null;
		}
	}
}
