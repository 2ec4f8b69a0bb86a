package com.mileren.newton.example;

import android.app.Application;
import android.util.Log;

import com.mileren.newton.Newton;

/**
 * The example app: Newton starts with the app.
 */
public class ExampleApp extends Application {

    static final String SECRET = "example-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Newton.getSharedInstanceWithConfig(this, SECRET);
        } catch (Exception e) {
            Log.e("ExampleApp", "Newton did not start: " + e.getMessage());
        }
    }
}
