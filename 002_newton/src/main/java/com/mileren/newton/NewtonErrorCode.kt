/*
 * Error code strings, each equal to its constant's name. NewtonError uses two of them as defaults.
 */
package com.mileren.newton

enum class NewtonErrorCode(val value: String) {
    UNDEFINED("UNDEFINED"),
    SHOULD_NEVER_HAPPEN("SHOULD_NEVER_HAPPEN"),
    TOKEN_EXPIRED("TOKEN_EXPIRED"),
    MANDATORY_CONFIRM("MANDATORY_CONFIRM"),
    MANDATORY_PARAMS("MANDATORY_PARAMS"),
    WRONG_SERVICE("WRONG_SERVICE")
}
