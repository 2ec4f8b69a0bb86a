package com.mileren.newton.oauth;

import android.app.Activity;

public interface AbstractLoginFlow {
    /**
     * Sets the activity used by the login flow.
     * @param callerActivity the activity which starts the login flow.
     */
    public void setContext(Activity callerActivity);
    /**
     * Declared to throw Exception so each flow can narrow it, as CustomLoginFlow does.
     */
    public void startLoginFlow() throws Exception;
}
