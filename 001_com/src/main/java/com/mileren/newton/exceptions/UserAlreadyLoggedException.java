package com.mileren.newton.exceptions;

/**
 * This exception is thrown if a login is provided, but already have a logged user
 */



public class UserAlreadyLoggedException extends Exception {
	
}
