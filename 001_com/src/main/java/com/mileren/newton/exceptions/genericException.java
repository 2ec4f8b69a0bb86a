package com.mileren.newton.exceptions;

/**
 * Unchecked exception whose four constructors mirror the standard Exception forms.
 */
public class genericException extends RuntimeException {
	public genericException() {}
	public genericException(String msg) { super(msg); }
	public genericException(Throwable e) { super(e) ; }
	public genericException(String msg, Throwable e) { super(msg, e); }
}
