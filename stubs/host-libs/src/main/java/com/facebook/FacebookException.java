/*
 * Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): only the members the
 * SDK calls, no network.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
