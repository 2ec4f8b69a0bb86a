/*
 * Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): only the members the
 * SDK calls, no network. A tracker hears each change of the current token until it stops tracking.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> trackers = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        trackers.remove(this);
    }

    static void notifyChange(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : trackers) {
            // Callbacks run on the caller's thread, not through the SDK's main-thread broadcast
            // receiver.
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
