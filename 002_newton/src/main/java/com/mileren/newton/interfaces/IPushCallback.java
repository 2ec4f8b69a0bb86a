/*
 * Single-method callback receiving a PushObject; it declares no failure path.
 */
package com.mileren.newton.interfaces;

import com.mileren.newton.push.PushObject;

public interface IPushCallback {
	public void onSuccess(PushObject pushObject);
}
