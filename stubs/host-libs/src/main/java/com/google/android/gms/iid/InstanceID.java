/*
 * Stand-in for Google Play services' InstanceID (not served by any registry here). It generates a
 * registration token per sender and scope and keeps it in the app's preferences, so the same app
 * gets the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("instance_id_stand_in", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            // Made locally with no registration call, so no push server knows it, unlike the
            // library's server-issued token.
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
