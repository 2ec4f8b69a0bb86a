/*
 * Captures the arguments of SimpleHttpClient.executeRequest in a Runnable, so a request can be
 * built on one thread and executed later, for example by SimpleHttpClientTask in the background.
 */
package com.mileren.newton.core;

import com.mileren.newton.interfaces.IHttpResponse;

/**
 * Holds one request's url, body and handler so executeRequest can run later on whichever thread
 * calls run().
 */
final class SimpleHttpClientRequest implements Runnable {
    private IHttpResponse responseHandler;
    private String url = null;
    private String body = null;

    SimpleHttpClientRequest(String url, String msgBody, IHttpResponse responseHandler) {
        this.url = url;
        this.body = msgBody;
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        SimpleHttpClient.executeRequest(url, body, responseHandler);
    }
}
