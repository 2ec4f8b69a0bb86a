/*
 * Supplies its NewtonAsyncTask parent with the path /v1/push/received and a JSON body holding the
 * push id, os_type android and the registration id as device_token.
 */
package com.zenmelin.pniwa.http;

import com.zenmelin.pniwa.Client;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceivedAsyncTask extends NewtonAsyncTask
{
	private final String registrationId;
	private final String pushId;

	public PushReceivedAsyncTask(Client client, String registrationId, String pushId)
	{
		super(client);
		this.registrationId = registrationId;
		this.pushId = pushId;
	}

	@Override
	protected String getUri()
	{
		return "/v1/push/received";
	}

	@Override
	public JSONObject getJsonObjectFromMap() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		// org.json's put removes a key whose value is null, so a null pushId leaves push_id out of
		// the body.
		jsonObject.put("push_id", pushId);
		jsonObject.put("os_type", "android");
		jsonObject.put("device_token", registrationId);

		return jsonObject;
	}
}
