/*
 * Callback that returns a token string on success or a NewtonError.
 */
package com.mileren.newton.interfaces;

import com.mileren.newton.NewtonError;

public interface ITransientTokenCallBack {
	public void onSuccess(String token);
	
	public void onFailure(NewtonError error);
}
