package com.mileren.newton.interfaces;

/**
 * Generic success/failure callback.
 */
public interface IBasicResponse {
	/**
	 * Callback with no data; the outcome is told only by which method is invoked.
	 */
	void onSuccess();
	void onFailure();
}
