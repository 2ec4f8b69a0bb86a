/*
 * Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): only the members the
 * SDK calls, no network. Every stand-in response is a success.
 */
package com.facebook;

public class GraphResponse {
    public FacebookRequestError getError() {
        // Never an error here.
        return null;
    }
}
