/*
 * Base response type holding only the HTTP status code.
 */
package com.mileren.newton.http;

public class NewtonServerResponse {
  private int code = 0;

  public NewtonServerResponse(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
