package com.mileren.newton.exceptions;

import com.mileren.newton.logger.Log;
import com.mileren.newton.NewtonError;

import java.util.HashMap;

/**
 * Error raised by the forgot flow. The response code is mapped to a ForgotFlowErrorType, and the
 * exception message is always this class's name, never the code.
 */
public class ForgotFlowError extends NewtonError {
	
	private static String tag = ForgotFlowError.class.getCanonicalName();
	
	
	/**
	 * List of the error types that may be reported during the forgot flow
	 */
	public enum ForgotFlowErrorType {

		WRONG_SERVICE, // The service is wrong
		WRONG_IDENTITY, // The identity is wrong
		WRONG_IDENTITY_TYPE,
		WRONG_PAYMENT_TYPE, // The payment type is wrong
		WRONG_REALM, // The realm is wrong
		WRONG_ITEM_TYPE, // The item type is wrong
		
		INVALID_BHANDLE,
		EXPIRED_BHANDLE,
		WRONG_INPUT_REALM,
		WRONG_BUID, // The buid is invalid
		DB_ERROR,
		WRONG_PAYMENT_DATA,
		WRONG_PAYMENT_STATE,
		BHANDLE_AND_BUID,
		NOT_ALLOWED_IDENTITY_TYPE,
		USER_NOT_SUBSCRIBED,
		USER_NOT_IDENTIFIED,
		MAX_PIN_LIMIT_REACHED,
		UNKNOWN_ERROR, // The error returned is not supported
		USER_NOT_FOUND_FOR_IDENTITY
		;
		
		@Override
		public String toString(){
			return super.toString();
		}
	}
	
	private ForgotFlowErrorType flowErrorType = null;
	
	
	/**
	 * Maps the errors codes of the response with the error types
	 */
	private static HashMap<String, ForgotFlowErrorType> errorTypesByCode = new HashMap<String, ForgotFlowErrorType>(){{ 
		// Keys match the enum constant names exactly, case included. Any code with no entry here
		// becomes UNKNOWN_ERROR.
		put("WRONG_SERVICE", ForgotFlowErrorType.WRONG_SERVICE);
		put("WRONG_IDENTITY", ForgotFlowErrorType.WRONG_IDENTITY);
		put("WRONG_IDENTITY_TYPE", ForgotFlowErrorType.WRONG_IDENTITY_TYPE);
		put("WRONG_PAYMENT_TYPE", ForgotFlowErrorType.WRONG_PAYMENT_TYPE);
		put("WRONG_REALM", ForgotFlowErrorType.WRONG_REALM);
		put("WRONG_ITEM_TYPE", ForgotFlowErrorType.WRONG_ITEM_TYPE);
		put("INVALID_BHANDLE", ForgotFlowErrorType.INVALID_BHANDLE);
		put("EXPIRED_BHANDLE", ForgotFlowErrorType.EXPIRED_BHANDLE);
		put("WRONG_INPUT_REALM", ForgotFlowErrorType.WRONG_INPUT_REALM);
		put("WRONG_BUID", ForgotFlowErrorType.WRONG_BUID);
		put("DB_ERROR", ForgotFlowErrorType.DB_ERROR);
		put("WRONG_PAYMENT_DATA", ForgotFlowErrorType.WRONG_PAYMENT_DATA);
		put("WRONG_PAYMENT_STATE", ForgotFlowErrorType.WRONG_PAYMENT_STATE);
		put("BHANDLE_AND_BUID", ForgotFlowErrorType.BHANDLE_AND_BUID);
		put("NOT_ALLOWED_IDENTITY_TYPE", ForgotFlowErrorType.NOT_ALLOWED_IDENTITY_TYPE);
		put("USER_NOT_SUBSCRIBED", ForgotFlowErrorType.USER_NOT_SUBSCRIBED);
		put("USER_NOT_IDENTIFIED", ForgotFlowErrorType.USER_NOT_IDENTIFIED);
		put("MAX_PIN_LIMIT_REACHED", ForgotFlowErrorType.MAX_PIN_LIMIT_REACHED);
		put("UNKNOWN_ERROR", ForgotFlowErrorType.UNKNOWN_ERROR);
		put("USER_NOT_FOUND_FOR_IDENTITY", ForgotFlowErrorType.USER_NOT_FOUND_FOR_IDENTITY);
	}};
	
	
	public ForgotFlowError(String code) {
		// The code itself is not passed to the superclass, so it survives only as flowErrorType.
		super(ForgotFlowError.class.getCanonicalName());
		// A null or unlisted code falls back to UNKNOWN_ERROR and is logged, so the type is never
		// null.
		if(errorTypesByCode.containsKey(code)) {
			this.flowErrorType = errorTypesByCode.get(code);
		}else {
			this.flowErrorType = ForgotFlowErrorType.UNKNOWN_ERROR;
			Log.d(tag, "Not recognized error code: " + code);
		}
	}
	
	
	/**
	 * The type of the error returned during the flow
	 * @return the flow error type {@link ForgotFlowErrorType}
	 */
	public ForgotFlowErrorType getFlowErrorType() {
		// Never null once constructed.
		return this.flowErrorType;
	}
}
