/*
 * Subclasses AccessTokenTracker only to supply its abstract change handler; the LoginActivity
 * argument is ignored, so an instance keeps no link to any activity.
 */
package com.mileren.newton.oauth.facebook;

import com.mileren.newton.oauth.flows.LoginActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

/**
 * Tracker whose token-change callback is empty, so token changes have no effect here.
 */
final class LoginActivityTokenTracker extends AccessTokenTracker {
    LoginActivityTokenTracker(LoginActivity activity) {
    }

    public void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
    }
}
