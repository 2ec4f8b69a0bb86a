/*
 * Supplies its NewtonAsyncTask parent with the path /v1/tag/remove and a JSON body naming the user
 * uuid and the tag key to remove.
 */
package com.zenmelin.pniwa.http;

import com.zenmelin.pniwa.Client;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveTagUserAsyncTask extends NewtonAsyncTask
{
	private final String tagKey;
	private final String userUUID;

	public RemoveTagUserAsyncTask(Client client, String userUUID, String tagKey)
	{
		super(client);
		this.userUUID = userUUID;
		this.tagKey = tagKey;

	}

	@Override
	protected String getUri()
	{
		return "/v1/tag/remove";
	}

	@Override
	public JSONObject getJsonObjectFromMap() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		// A null value makes put drop that key, so null arguments leave uuid or tag out of the
		// body.
		jsonObject.put("uuid", userUUID);
		jsonObject.put("tag", tagKey);

		return jsonObject;
	}
}
