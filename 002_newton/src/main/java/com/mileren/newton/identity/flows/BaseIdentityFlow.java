/*
 * Shared lifecycle for identity flows, holding the status, connector, optional custom data and
 * completion callback. A subclass logs through startFlow, sends its request, then calls one of the
 * concludeFlow overloads. Each overload reports the result to the status's user-state handling,
 * then to the callback if one is set, and finally clears the running login flow on the status.
 * checkConditions rejects a user who is not logged.
 */
package com.mileren.newton.identity.flows;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.http.NewtonConnector;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;

public class BaseIdentityFlow {
	
	private NewtonConnector connector = null;
	/**
	 * Static, so every subclass shares one value.
	 */
	protected static String TAG = BaseIdentityFlow.class.getCanonicalName();
	
	private SimpleObject customData = null;
	private IBasicResponse flowCallback = null;
	
	protected NewtonStatus newtonStatus = null;
	
	/**
	 * The connector is not set here; setConnector has to be called before getConnector is used.
	 */
	BaseIdentityFlow(NewtonStatus ntStatus, final IBasicResponse callback) {
		setNewtonStatus(ntStatus);
		setOnFlowCompleteCallback(callback);
	}
	
	protected NewtonStatus getNewtonStatus() {
		return newtonStatus;
	}
	
	protected void setNewtonStatus(NewtonStatus ntStatus) {
		newtonStatus = ntStatus;
	}
	
	protected SimpleObject getCustomData() {
		return customData;
	}
	
	protected void setCustomData(SimpleObject customData) {
		this.customData = customData;
	}
	
	protected IBasicResponse getOnFlowCompleteCallback() {
		return flowCallback;
	}
	
	protected void setOnFlowCompleteCallback(IBasicResponse flowCallback) {
		this.flowCallback = flowCallback;
	}
	
	public void startFlow() {
		Log.i(TAG, "startFlow(): "+getClass().getSimpleName().toUpperCase());
	}

	/**
	 * The error must be non-null because getInfo is called on it; the status is told before the
	 * callback.
	 */
	protected void concludeFlow(NewtonError error) {
		Log.e(TAG, "Flow finished FAIL: "+error.getInfo());
		newtonStatus.processSyncUserStateCallback(error);
		if (flowCallback != null)
			flowCallback.onFailure(error);
		newtonStatus.setRunningLoginFlow(null);
	}

	protected void concludeFlow() {
		Log.v(TAG, "Flow finished: SUCCESS");
		// Passing null tells the status that the flow succeeded.
		newtonStatus.processSyncUserStateCallback(null);
		if (flowCallback != null)
			flowCallback.onSuccess();
		newtonStatus.setRunningLoginFlow(null);
	}

	protected void checkConditions() throws Exception {
		Log.d(TAG, "executing checkConditions() of base class");
		// The failure is a plain Exception whose message names the condition.
		if(!getNewtonStatus().isLogged()) throw new Exception("UserNotLoggedException");
	}

	protected NewtonConnector getConnector() {
		return connector;
	}

	protected void setConnector(NewtonConnector connector) {
		this.connector = connector;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
