/*
 * Listener told about login state changes, along with a NewtonError.
 */
package com.mileren.newton.interfaces;

import com.mileren.newton.NewtonError;

public interface IStateChange {
	public void onLoginStateChange(NewtonError error);
}
