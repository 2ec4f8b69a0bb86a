/*
 * Completion callback with no payload: either success, or a NewtonError on failure.
 */
package com.mileren.newton.interfaces;

import com.mileren.newton.NewtonError;

public interface IBasicResponse {

	public void onSuccess();
	
	public void onFailure(NewtonError newtonError);
}
