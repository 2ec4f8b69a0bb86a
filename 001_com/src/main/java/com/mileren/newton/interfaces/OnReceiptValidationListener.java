/*
 * Callback pair for receipt validation, where a failure carries its cause.
 */
package com.mileren.newton.interfaces;

public interface OnReceiptValidationListener {
	void onSuccess();
	void onFail(Exception e);
}
