/*
 * Holds the literal field-name strings for request data as static constants, so callers share one
 * spelling of each key.
 */
package com.mileren.newton.http;

/**
 * Request field names
 */

public class RequestParam {
  /**
   * Each value is the exact key string on the wire: renaming a constant changes no request, but
   * editing its value does.
   */
  static public final String USER_ID_PARAM_NAME = "user_id";
  static public final String ACCESS_TOKEN_PARAM_NAME = "access_token";
  static public final String OAUTHER_PARAM_NAME = "oauther";

  static public final String MSISDN_PARAM_NAME = "msisdn";
  static public final String PIN_PARAM_NAME = "pin";
  static public final String EMAIL_PARAM_NAME = "email";
  static public final String USERNAME_PARAM_NAME = "username";
  static public final String PASSWORD_PARAM_NAME = "password";

  static public final String SMS_TEMPLATE_PARAM_NAME = "sms_template";

  static public final String IMSI_PARAM_NAME = "imsi";

  /**
   * These keys are named as responses but kept among the request names; "error" has the same value
   * as ResponseParam.ERROR_PARAM_NAME.
   */
  static public final String MNO_RESPONSE_PARAM = "mno_response";
  static public final String ERROR_RESPONSE_PARAM = "error";
  static public final String INFO_RESPONSE_PARAM = "info";


  static public final String DADANETUSER_PARAM_NAME = "dadanetuser";
  static public final String INFO_UTENTE_PARAM_NAME = "info_utente";
  static public final String TOKEN_PARAM_NAME = "token";
  static public final String OS_TYPE_PARAM_NAME = "os_type";

  static public final String SESSION_ID_PARAM_NAME = "session_id";
  static public final String VARIABLES_PARAM_NAME = "variables";

  static public final String DEVICE_INFO_PARAM_NAME = "device_info";
  static public final String PAYMENT_NATIVE_ITEM_ID_PARAM_NAME = "native_item_id";
  static public final String PAYMENT_MARKETPLACE_PARAM_NAME = "marketplace";

  static public final String SERIALIZED_RECEIPT_PARAM_NAME = "serialized_receipt";

}
