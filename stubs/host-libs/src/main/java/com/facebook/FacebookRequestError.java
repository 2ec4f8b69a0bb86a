/*
 * Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt here): only the members the
 * SDK calls, no network.
 */
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
