/*
 * A NewtonException subtype, constructed with or without a message.
 */
package com.mileren.newton.exceptions;

public class OAuthException extends NewtonException {

    public OAuthException() {
        super();
    }

    public OAuthException(String msg) {
        super(msg);
    }
}
