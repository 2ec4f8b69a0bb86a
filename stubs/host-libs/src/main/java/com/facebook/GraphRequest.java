/*
 * Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): only the members the
 * SDK calls, no network. A request answers its callback on the main looper, without error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /**
     * Token, path, parameters and method are ignored; the callback later gets an empty, error-free
     * response.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(new GraphResponse());
            }
        });
    }
}
