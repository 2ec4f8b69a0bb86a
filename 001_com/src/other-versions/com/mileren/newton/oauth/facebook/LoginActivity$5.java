package com.mileren.newton.oauth.facebook;

final class LoginActivity$5 implements Runnable {
    private LoginActivity activity;
    
    LoginActivity$5(LoginActivity this$0) {
    this.activity = this$0;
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
