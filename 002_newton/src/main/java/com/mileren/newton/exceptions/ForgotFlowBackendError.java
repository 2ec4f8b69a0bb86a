package com.mileren.newton.exceptions;

import com.mileren.newton.NewtonError;
import com.mileren.newton.logger.Log;

import java.util.HashMap;

/**
 * Class for regenerate bHandle error management
 */
@Deprecated
public class ForgotFlowBackendError extends NewtonError {
  /**
   * Tag used for the verbose log of unrecognised codes below.
   */
  private static String logTag = ForgotFlowBackendError.class.getCanonicalName();

  private ForgotFlowErrorType errorType = null;

  public ForgotFlowBackendError(String code) {
    super(code);

    // The code must match a key of errorTypesByCode exactly, case included. A null or unlisted
    // code falls back to UNKNOWN_ERROR and is logged at verbose level, so errorType is never left
    // null.
    if (errorTypesByCode.containsKey(code)) {
      errorType = errorTypesByCode.get(code);
    } else {
      errorType = ForgotFlowErrorType.UNKNOWN_ERROR;
      Log.v(logTag, "Not recognized error code: " + code);
    }
  }

  /**
   * Never null: the constructor always assigns a value.
   */
  public ForgotFlowErrorType getFlowErrorType() {
    return errorType;
  }

  /**
   * This enum defines all the available error types that can be returned by regenerate bhandle
   * flow.
   */
  public enum ForgotFlowErrorType {
    WRONG_SERVICE, // Provided service id is not correct
    WRONG_IDENTITY, // Identity for confirmation flow was not correct
    WRONG_IDENTITY_TYPE, // Identity type is not supported
    WRONG_PAYMENT_TYPE, // Provided payment type is not correct
    WRONG_REALM, // Provided realm is not correct
    WRONG_ITEM_TYPE, // Provided item type is not correct
    INVALID_BHANDLE, // If bhandle is invalid
    EXPIRED_BHANDLE, // If bhandle is expired and can't be used again
    WRONG_INPUT_REALM, // If provided input realm is not correct
    WRONG_BUID, // If provided buid is not correct
    DB_ERROR, // If database error occurred
    WRONG_PAYMENT_DATA, // If one or more of provided payment fields is not correct
    WRONG_PAYMENT_STATE, // If payment is not in correct state
    BHANDLE_AND_BUID, // In regenerate bHandle if provided bhandle and buid is not correct
    NOT_ALLOWED_IDENTITY_TYPE, // Identity type is not possible to use in requested flow
    USER_NOT_SUBSCRIBED, // User not subscribed of the service
    USER_NOT_IDENTIFIED, // User is not identified
    MAX_PIN_LIMIT_REACHED, // User try too much to receive the pin
    UNKNOWN_ERROR, // Error code returned by backend is not known
    USER_NOT_FOUND_FOR_IDENTITY; // No user is found for the requested identity

    @Override
    public String toString() {
      // Returns the constant's name, which is also the backend code string used as its key in
      // errorTypesByCode.
      return super.toString();
    }
  }

  // Map the error type
  private static HashMap<String, ForgotFlowErrorType> errorTypesByCode =
      new HashMap<String, ForgotFlowErrorType>() {
        {
          // Keys are the raw codes sent by the backend. A constant with no entry here is never
          // produced by the constructor; its code becomes UNKNOWN_ERROR instead. The map is filled
          // when the class loads, before any constructor runs, even though it is declared last.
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
        }
      };
}
