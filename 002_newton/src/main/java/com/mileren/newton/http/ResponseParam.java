/*
 * Holds the JSON key strings read from server responses: status and errors, login tokens, billing
 * state with per-provider and per-type extras, operator data and identities. Several constants
 * share one value, so a key changed in one place may still be spelled the old way elsewhere.
 */
package com.mileren.newton.http;

/**
 * Response fields name
 */

public class ResponseParam {
  // ** Status
  static public final String CODE_PARAM_NAME = "code";
  static public final String MESSAGE_PARAM_NAME = "message";
  static public final String DETAILS_PARAM_NAME = "details";
  static public final String EXTRA_PARAM_NAME = "extra";

  /**
   * status and code are separate keys, and neither constant implies the other is present.
   */
  static public final String STATUS_PARAM_NAME = "status";
  /**
   * ERROR_PARAM_NAME and ERRORS_PARAM_NAME are distinct keys, error and errors, so swapping them
   * reads a different field.
   */
  static public final String ERROR_PARAM_NAME = "error";
  static public final String ERRORS_PARAM_NAME = "errors";

  // **  Login fields names
  static public final String SESSION_TOKEN_PARAM_NAME = "session_token";
  /**
   * Holds the key transient, not transient_token, despite the constant's name.
   */
  static public final String TRANSIENT_TOKEN_PARAM_NAME = "transient";
  static public final String AUTOLOGIN_TOKEN_PARAM_NAME = "autologin_token";
  static public final String META_INFO_PARAM_NAME = "meta";
  static public final String META_INFO_LOGIN_PARAM_NAME = "login";


  // ** Billing status fields names
  static public final String META_INFO_TEMPORARY_PARAM_NAME = "__temporary";
  static public final String IS_PAYING_PARAM_NAME = "is_paying";
  static public final String PAYMENT_PARAM_NAME = "payment";
  static public final String BUILD_PARAM_NAME = "buid";
  static public final String PRODUCT_PARAM_NAME = "product";
  static public final String ITEM_PARAM_NAME = "item";
  static public final String PROVIDER_PARAM_NAME = "provider";
  static public final String STATE_PARAM_NAME = "state";
  static public final String TYPE_PARAM_NAME = "type";
  /**
   * Provider extras are keyed provider_<name>_extra and type extras type_<name>_extra, the pattern
   * a new provider or type key would follow.
   */
  static public final String PROVIDER_CARRIER_EXTRA_PARAM_NAME = "provider_carrier_extra";
  static public final String PROVIDER_LOCAL_EXTRA_PARAM_NAME = "provider_local_extra";
  static public final String PROVIDER_APPLESTORE_EXTRA_PARAM_NAME = "provider_applestore_extra";
  static public final String PROVIDER_GOOGLEPLAY_EXTRA_PARAM_NAME = "provider_googleplay_extra";
  static public final String PROVIDER_PAYPAL_EXTRA_PARAM_NAME = "provider_paypal_extra";
  static public final String PROVIDER_FAKE_EXTRA_PARAM_NAME = "provider_fake_extra";
  static public final String PROVIDER_MIRAI_EXTRA_PARAM_NAME = "provider_mirai_extra";
  static public final String TYPE_RECURRENT_EXTRA_PARAM_NAME = "type_recurrent_extra";
  static public final String TYPE_CONSUMABLE_EXTRA_PARAM_NAME = "type_consumable_extra";
  static public final String TYPE_TIMED_ACCESS_EXTRA_PARAM_NAME = "type_timed_access_extra";
  static public final String TYPE_NOT_CONSUMABLE_EXTRA_PARAM_NAME = "type_not_consumable_extra";


  /**
   * These three billing timestamps are start, next and last, and each key ends in _ts.
   */
  static public final String START_BILLING_PARAM_NAME = "start_ts";
  static public final String NEXT_BILLING_PARAM_NAME = "next_billing_ts";
  static public final String LAST_BILLING_PARAM_NAME = "last_billing_ts";


  // ** Operator
  static public final String OPERATOR_PARAM_NAME = "operator";
  /**
   * country has the same value as IDENTITY_COUNTRY_PARAM_NAME, just as operator matches
   * IDENTITY_OPERATOR_PARAM_NAME.
   */
  static public final String COUNTRY_PARAM_NAME = "country";

  // ** Users and Identities
  static public final String IDENTITY_ID_PARAM_NAME = "identity_id";
  /**
   * Same value as TYPE_PARAM_NAME, type; the two names only separate identity use from billing use
   * in code.
   */
  static public final String IDENTITY_TYPE_PARAM_NAME = "type";
  static public final String IDENTITY_IDENTIFIER_PARAM_NAME = "identifier";
  static public final String IDENTITY_SECRET_PARAM_NAME = "secret";
  static public final String IDENTITY_OPERATOR_PARAM_NAME = "operator";
  static public final String IDENTITY_COUNTRY_PARAM_NAME = "country";
  static public final String IDENTITY_CONFIRMED_PARAM_NAME = "confirmed";
  static public final String IDENTITY_IDENTITIES_PARAM_NAME = "identities";

}
