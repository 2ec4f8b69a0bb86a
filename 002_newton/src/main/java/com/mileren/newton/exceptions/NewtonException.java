/*
 * Base checked exception, with or without a message; catching it catches every subtype.
 */
package com.mileren.newton.exceptions;

/**
 * Checked exception of the SDK, the parent of its more specific exceptions.
 */
public class NewtonException extends Exception {

    public NewtonException() {
        super();
    }

    public NewtonException(String msg) {
        super(msg);
    }
}
