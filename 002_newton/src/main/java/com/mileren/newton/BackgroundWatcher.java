/*
 * Relays the Android callback for the app's UI being hidden to the shared Newton instance as a
 * background event; the other callbacks do nothing.
 */
package com.mileren.newton;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.mileren.newton.logger.Log;

class BackgroundWatcher implements ComponentCallbacks2 {

    public static final String TAG = BackgroundWatcher.class.getCanonicalName();

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels are ignored, and failures are printed rather than thrown into the
        // system callback.
        if(level == TRIM_MEMORY_UI_HIDDEN)
        {
            try {
                Log.i(TAG, "Application going in background");
                Newton.getSharedInstance().onAppBackground();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // NA
    }

    @Override
    public void onLowMemory() {
        // NA
    }
}
