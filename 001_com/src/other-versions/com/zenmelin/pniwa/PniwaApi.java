/*
 * Offers five static calls that each build one request task from their arguments and start it with
 * execute(), returning nothing to the caller. The calls cover registration, setting or removing a
 * user tag, and reporting a push as opened or received.
 */
package com.zenmelin.pniwa;

import com.zenmelin.pniwa.http.PushOpenedAsyncTask;
import com.zenmelin.pniwa.http.PushReceivedAsyncTask;
import com.zenmelin.pniwa.http.RemoveTagUserAsyncTask;
import com.zenmelin.pniwa.http.SetTagUserAsyncTask;
import com.zenmelin.pniwa.http.SignUpAsyncTask;

public class PniwaApi
{
	public static void sendRegistrationToken(Client client, String registrationId, UserInfo userInfo, DeviceInfo deviceInfo)
	{
		// No callback is passed, so this call gives the caller nothing about the request's
		// outcome.
		new SignUpAsyncTask(client, registrationId, userInfo, deviceInfo).execute();
	}

	public static void tagUser(Client client, String userUUID, String tagKey, String tagValue)
	{
		new SetTagUserAsyncTask(client, userUUID, tagKey, tagValue).execute();
	}

	public static void removeTagUser(Client client, String userUUID, String tagKey)
	{
		new RemoveTagUserAsyncTask(client, userUUID, tagKey).execute();
	}

	public static void openPush(Client client, String registrationId, String pushId)
	{
		new PushOpenedAsyncTask(client, registrationId, pushId).execute();
	}

	public static void receivePush(Client client, String registrationId, String pushId)
	{
		new PushReceivedAsyncTask(client, registrationId, pushId).execute();
	}
}
