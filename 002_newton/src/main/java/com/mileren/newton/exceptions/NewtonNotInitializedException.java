/*
 * A NewtonException subtype with the same two constructors; catching NewtonException also catches
 * it.
 */
package com.mileren.newton.exceptions;

public class NewtonNotInitializedException extends NewtonException {

    public NewtonNotInitializedException() {
        super();
    }

    public NewtonNotInitializedException(String msg) {
        super(msg);
    }
}
