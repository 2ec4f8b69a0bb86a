/*
 * Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): only the members the
 * SDK calls, no network.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
