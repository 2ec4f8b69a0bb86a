/*
 * Uppercase type strings that pick which type extra a receipt parses.
 */
package com.mileren.newton

enum class NewtonPaymentType(val value: String) {
    RECURRENT("RECURRENT"),
    CONSUMABLE("CONSUMABLE"),
    TIMED_ACCESS("TIMED_ACCESS"),
    NOT_CONSUMABLE("NOT_CONSUMABLE")
}
