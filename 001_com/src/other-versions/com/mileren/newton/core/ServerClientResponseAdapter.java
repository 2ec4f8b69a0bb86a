/*
 * Lets a caller that wants only success or failure receive results reported through IHttpResponse;
 * the success path also passes the body to the static ServerClientManager.access$100, while the
 * failure path passes nothing on.
 */
package com.mileren.newton.core;

import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.interfaces.IHttpResponse;

/**
 * Adapts IHttpResponse to IBasicResponse. The body is handed on before the callback fires.
 * callback may be null.
 */
final class ServerClientResponseAdapter implements IHttpResponse {
    private IBasicResponse callback;

    ServerClientResponseAdapter(IBasicResponse callback) { this.callback = callback; }

    @Override
    public void onSuccess(int statusCode, String responseBody) {
        ServerClientManager.access$100(responseBody);
        if (callback != null) callback.onSuccess();
    }

    @Override
    public void onFailure(int i) {
        // The status code is discarded.
        if (callback != null) callback.onFailure();
    }
}
