/*
 * Builds the JSON body for an OAuth token exchange from an access token and a provider name. Any
 * failed check leaves json null instead of throwing, so callers must test the body before sending
 * it.
 */
package com.mileren.newton.http;

import com.mileren.newton.logger.Log;
import com.mileren.newton.configurations.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Request class for the oauth flow
 *
 */
public class AuthTokenRequest extends Request{


	private static String tag = AuthTokenRequest.class.getCanonicalName();
	
	public AuthTokenRequest(String accessToken, String provider) {
		
		
		this.json = null;
		// The literal string "null" is rejected here just like a null or empty token.
		if(accessToken == null || accessToken.equals("null") || accessToken.length() < 1) {
			Log.e(tag,"Invalid parameter: token");
			return;
		}if(provider == null || provider.equals("null") || provider.length() < 1) {
			Log.e(tag,"Invalid parameter: provider");
			return;
		}
		
		if (!ConfigManager.isProviderAllowed(provider)) {
			Log.e(tag,"Provider not allowed");
			return;
		}	
		
		this.json = new JSONObject();
		try {
			json.put("access_token", accessToken);
			json.put("oauther", provider);
		} catch (JSONException e) {
			e.printStackTrace();
			this.json = null;
		}
	}
	
}
