package com.mileren.newton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part under Robolectric: what its manifest and the device give the SDK.
 */
final class HostApp {

    private HostApp() {
    }

    /** Grants the permissions Newton needs and gives the device an ANDROID_ID. */
    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return app;
    }
}
