/*
 * Reports a registration result: a token on success, no detail on failure.
 */
package com.mileren.newton.handler;

public interface IRegisterAsyncTaskHandler {
  void onSuccess(String token);
  void onFail();
}
