/*
 * Declares an empty public class with no fields or methods.
 */
package com.mileren.newton;

public class CredentialBuilder {
}
