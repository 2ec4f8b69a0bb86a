/*
 * Lowercase strings for payment states. The receipt keeps its state as a raw string, so
 * comparisons must use value.
 */
package com.mileren.newton

enum class NewtonPaymentState(val value: String) {
    NONE("none"),
    VERIFYING("verifying"),
    PAID("paid"),
    EXPIRED("expired"),
    CANCELLED("cancelled"),
    INVALID("invalid"),
    CREATED("created"),
    GRACE("grace"),
    DELETING("deleting"),
    FREE_TRIAL("freetrial"),
    ERROR("error"),
    NOT_BILLED("notbilled")
}
