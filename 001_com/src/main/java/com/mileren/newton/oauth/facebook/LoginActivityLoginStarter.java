/*
 * Packages a Facebook read-permission login for one LoginActivity as a Runnable, so the holder
 * chooses when and on which thread the login starts; the activity field is its only state.
 */
package com.mileren.newton.oauth.facebook;

import com.mileren.newton.oauth.flows.LoginActivity;
import com.facebook.login.LoginManager;

import java.util.Arrays;

final class LoginActivityLoginStarter implements Runnable {
    private LoginActivity activity;
    
    LoginActivityLoginStarter(LoginActivity activity) {
    this.activity = activity;
    }

    public final void run() {
        // Starts login from the held activity and asks only for the public_profile read
        // permission.
        LoginManager.getInstance().logInWithReadPermissions(this.activity, Arrays.asList(new String[]{"public_profile"}));
    }
}
