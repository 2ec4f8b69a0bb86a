/*
 * A callback pair: onSuccess receives a registration id, and onFail receives nothing.
 */
package com.zenmelin.pniwa.http.handler;

public interface RegisterAsyncTaskHandler
{
	void onSuccess(String regid);

	void onFail();
}
