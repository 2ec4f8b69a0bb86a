/*
 * Attaches an email identity, with an optional password, to the logged user. startFlow builds a
 * JSON body from the email, the password, the current user token and an optional SMS template,
 * posts it to ADD_EMAIL_IDENTITY and ends through the base class's concludeFlow on either outcome.
 * The connector must be set before startFlow is called, as IdentityBuilder does.
 */
package com.mileren.newton.identity.flows;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonStatus;
import com.mileren.newton.http.IConnectorCallback;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.http.endpoint.NewtonEndpointType;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEmailIdentityFlow extends BaseIdentityFlow {
	
	private String email = null;
	private String password = null;
	private String smsTemplate = null;
	
	//Logging
	private static final String logTag = AddEmailIdentityFlow.class.getCanonicalName();
	
	AddEmailIdentityFlow(NewtonStatus ntStatus, IBasicResponse callback, String email, String password, String smsTemplate) {
		super(ntStatus, callback);
		this.email = email;
		this.password = password;
		this.smsTemplate = smsTemplate;
		// TAG is a static field of the base class, so this assignment changes the log tag seen by
		// every flow instance.
		TAG = AddEmailIdentityFlow.class.getSimpleName();
	}
	
	@Override
	public void startFlow() {
		super.startFlow();
		
		JSONObject body = new JSONObject();
		try {
			body.put("email", email);
			body.put("password", password);
			body.put("user_id", getNewtonStatus().getCurrentUserToken());
			// The template is sent only when it is non-null and non-empty; with org.json a null
			// password leaves the "password" key out.
			if (smsTemplate != null && !smsTemplate.equals(""))
				body.put("sms_template", smsTemplate);
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
		}
		
		this.getConnector().sendAsyncPost(NewtonEndpointType.ADD_EMAIL_IDENTITY, body, new IConnectorCallback() {

			@Override
			public void onSuccess(NewtonServerResponse newtonServerResponse) {
				// The reply body is not read; reaching this callback counts as success.
				concludeFlow();
			}

			@Override
			public void onFailure(NewtonError error) {
				concludeFlow(error);
			}
		});

	}
	
	/**
	 * Adds nothing to the base class check that the user is logged.
	 */
	@Override
	protected void checkConditions() throws Exception {
		super.checkConditions();		
	}
	
}
