/*
 * Handles memory-trim callbacks and acts only on TRIM_MEMORY_UI_HIDDEN, the level raised when the
 * app's UI is no longer visible, by telling the shared Newton instance that the app went to the
 * background. If Newton is not initialized, the exception is printed and ignored. Configuration
 * changes and low-memory calls do nothing.
 */
package com.mileren.newton;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.mileren.newton.exceptions.NewtonNotInitializedException;
import com.mileren.newton.logger.Log;

class NewtonComponentCallbacks implements ComponentCallbacks2
{
    public static final String TAG = NewtonComponentCallbacks.class.getCanonicalName();
    //----------------------------------------------------------------------------------------------
    @Override
    public void onTrimMemory(int level)
    {
        if (level == TRIM_MEMORY_UI_HIDDEN)
        {
            try {
                Log.i(TAG, "Application going in background");
                Newton.getSharedInstance().onAppBackground();
            } catch (NewtonNotInitializedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

}
