/*
 * Fills the FacebookCallback slot of a login with handlers that do nothing; the LoginActivity
 * passed to the constructor is neither stored nor used, so every instance behaves the same.
 */
package com.mileren.newton.oauth.facebook;

import com.mileren.newton.oauth.flows.LoginActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * All three login outcomes have empty handlers, so success, cancel and error change nothing.
 */
final class LoginActivityLoginCallback implements FacebookCallback<LoginResult> {
    LoginActivityLoginCallback(LoginActivity activity) {
    }

    public void onSuccess(LoginResult loginResult) {
    }

    public void onCancel() {
    }

    public void onError(FacebookException exception) {
    }
}
