/*
 * A NewtonException subtype built only with a message and no cause.
 */
package com.mileren.newton.exceptions;

/**
 * Thrown when a login flow's response lacks what the flow needs.
 */
public class InvalidFlowResponseException extends NewtonException {

    public InvalidFlowResponseException(String msg) {
        super(msg);
    }
}
