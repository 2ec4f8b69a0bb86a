package com.mileren.newton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host app's part under Robolectric: what its manifest and the device give the SDK.
 */
final class HostApp {

    private HostApp() {
    }

    /**
     * Grants the permissions Newton needs, gives the device an ANDROID_ID and a connected network,
     * and clears what an earlier test's Newton left behind: its event database and static fields
     * of this JVM.
     */
    static Application prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        setNetworkConnected(true);
        app.deleteDatabase("newton_db.db");
        Field active = Class.forName("com.mileren.newton.queue.TimeoutObserver").getDeclaredField("active");
        active.setAccessible(true);
        ((AtomicBoolean) active.get(null)).set(false);
        Field paymentManager = Newton.class.getDeclaredField("paymentManager");
        paymentManager.setAccessible(true);
        paymentManager.set(null, null);
        Field pushManager = Newton.class.getDeclaredField("pushManager");
        pushManager.setAccessible(true);
        pushManager.set(null, null);
        return app;
    }

    static void setNetworkConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
