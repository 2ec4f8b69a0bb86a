/*
 * Registered as application activity lifecycle callbacks, it acts only on resume, passing each one
 * to the shared Newton instance; the other six callbacks are empty because the interface requires
 * them.
 */
package com.mileren.newton;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mileren.newton.logger.Log;

/**
 * Tells Newton that the app came to the foreground whenever one of its activities resumes;
 * BackgroundWatcher tells it when the app goes to the background.
 */
class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = ActivityLifecycleListener.class.getCanonicalName();

    @Override
    public void onActivityResumed(Activity activity) {
        // An exception from getting the shared instance or from onAppForeground is logged and
        // swallowed, so it never propagates into the host activity's resume.
        try {
            Newton.getSharedInstance().onAppForeground();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
