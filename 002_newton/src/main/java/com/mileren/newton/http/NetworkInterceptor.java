/*
 * Network-level OkHttp interceptor that logs the remote socket address of each call and any
 * redirect status with its Location header. It returns the response unchanged.
 */
package com.mileren.newton.http;

import com.mileren.newton.logger.Log;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An OkHttp3 Interceptor. Used to configure http calls
 */
class NetworkInterceptor implements Interceptor {
    // Debug
    final String TAG = NetworkInterceptor.class.getCanonicalName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        okhttp3.Request request = chain.request();

        // This is registered as a network interceptor, so the chain has a live connection to read
        // the address from.
        Log.d(TAG, "IP: " + chain.connection().socket().getRemoteSocketAddress().toString());
        Response response = chain.proceed(request);

        // if response code is a redirect, log it
        if (response.isRedirect()) {
            // The Location header may be absent, in which case "null" is logged.
            String location = response.header("Location");

            Log.v(TAG, String.format(Locale.UK, "%s%n REDIRECTION to  %s", response.code(), location));
        }

        return response;
    }
}
