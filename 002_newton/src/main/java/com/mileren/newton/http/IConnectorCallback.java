package com.mileren.newton.http;

import com.mileren.newton.NewtonError;

/**
 * Callback interface for Asynchronous connection through NewtonEndpoint.
 */

public interface IConnectorCallback {
  /**
   * Early failures arrive on the caller's thread; network results arrive on OkHttp's.
   */
  void onSuccess(NewtonServerResponse result);
  void onFailure(NewtonError error);
}
