package com.mileren.newton.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.mileren.newton.configurations.ConfigManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import stub.backend.BackendStub;

/**
 * Starts the example under Robolectric, the host it runs in here, with the backend stand-in on a
 * free loopback port and newton.endpoint pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleLauncher.HostedExampleApp.class)
public class ExampleLauncher {

    private static BackendStub backend;

    /** The example app on this device: what its manifest and the device give it, then its start. */
    public static class HostedExampleApp extends ExampleApp {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendStub(ExampleApp.SECRET).start(0);
        System.setProperty(ConfigManager.ENDPOINT_PROPERTY, backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void runTheExample() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the example did not finish", activity.isFinishing());
        // lets the event queue time out, so the events still queued reach the backend
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue("the events never reached the backend", backend.awaitTrue(() -> !backend.requests("events/track_bulk").isEmpty()));
    }
}
