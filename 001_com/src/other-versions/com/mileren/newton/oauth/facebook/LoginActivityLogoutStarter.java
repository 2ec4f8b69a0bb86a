/*
 * Packages the logout steps for one LoginActivity as a Runnable, so the holder decides when and on
 * which thread they run; the activity field is the only per-instance state.
 */
package com.mileren.newton.oauth.facebook;

final class LoginActivityLogoutStarter implements Runnable {
    private LoginActivity activity;
    
    LoginActivityLogoutStarter(LoginActivity activity) {
    this.activity = activity;
    }

    /**
     * updateUi runs only after the three static helper calls, which pass false and null.
     */
    public final void run() {
        String tag = LoginActivity.TAG;
        LoginActivity.access$300();
        LoginActivity.access$100(false);
        LoginActivity.access$200(this.activity, null);
        this.activity.updateUi();
    }
}
