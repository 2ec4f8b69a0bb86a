/*
 * Receives an HTTP outcome either as a raw OkHttp response, success or failure, or as a
 * NewtonError.
 */
package com.mileren.newton.http;

import com.mileren.newton.NewtonError;

import java.io.IOException;

import okhttp3.Response;

/**
 * Interface for http response callback
 */

public interface IHttpResponse {
  void onSuccess(Response response) throws IOException;
  void onFailure(Response response) throws IOException;
  void onFailure(NewtonError error);
}
