/*
 * Supplies its NewtonAsyncTask parent with the path /v1/tag/set and a JSON body holding the user
 * uuid, the tag key and its value.
 */
package com.zenmelin.pniwa.http;

import com.zenmelin.pniwa.Client;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTagUserAsyncTask extends NewtonAsyncTask
{
	private final String userUUID;
	private final String tagKey;
	private final String tagValue;

	public SetTagUserAsyncTask(Client client, String userUUID, String tagKey, String tagValue)
	{
		super(client);
		this.userUUID = userUUID;
		this.tagKey = tagKey;
		this.tagValue = tagValue;

	}

	@Override
	protected String getUri()
	{
		return "/v1/tag/set";
	}

	@Override
	public JSONObject getJsonObjectFromMap() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("uuid", userUUID);
		jsonObject.put("tag", tagKey);
		// put drops a key whose value is null, so a null tagValue sends uuid and tag with no value
		// key at all.
		jsonObject.put("value", tagValue);

		return  jsonObject;
	}
}
