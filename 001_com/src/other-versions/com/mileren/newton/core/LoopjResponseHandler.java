/*
 * Connects loopj's asynchronous HTTP callbacks to the SDK's IBasicResponse: when loopj ends a
 * request it calls onSuccess or onFailure here, and each becomes the matching no-argument call on
 * the held callback.
 */
package com.mileren.newton.core;

import com.mileren.newton.interfaces.IBasicResponse;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Forwards only the outcome to callback and drops the status code, headers and body. callback must
 * be non-null.
 */
final
class LoopjResponseHandler extends AsyncHttpResponseHandler {
    private IBasicResponse callback;

    LoopjResponseHandler(IBasicResponse callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(int i, Header[] headers, byte[] bytes) {
        callback.onSuccess();
    }
    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        callback.onFailure();
    }
}
