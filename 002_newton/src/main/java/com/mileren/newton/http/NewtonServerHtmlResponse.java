/*
 * Server response carrying the body as a raw string alongside the status code; toString yields the
 * body itself.
 */
package com.mileren.newton.http;

public class NewtonServerHtmlResponse extends NewtonServerResponse {
  private String responseBody;

  public NewtonServerHtmlResponse(int code, String responseBody) {
    super(code);
    this.responseBody = responseBody;
  }

  public String getResponseBody() {
    return responseBody;
  }

  @Override
  public String toString() {
    return this.responseBody;
  }
}
