/*
 * Server response carrying the body parsed as a JSONObject alongside the status code the base
 * class stores.
 */
package com.mileren.newton.http;

import org.json.JSONObject;

public class NewtonServerJsonResponse extends NewtonServerResponse {
  private JSONObject responseBody = null;

  public NewtonServerJsonResponse(int code, JSONObject responseBody) {
    super(code);
    this.responseBody = responseBody;
  }


  public JSONObject getResponseBody() {
    return responseBody;
  }
}
