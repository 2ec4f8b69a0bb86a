/*
 * Provider strings that NewtonPaymentReceiptObj matches exactly to choose which provider extra key
 * to read.
 */
package com.mileren.newton

enum class NewtonPaymentProvider(val value: String) {
    CARRIER("carrier"),
    LOCAL("local"),
    APPLESTORE("appleStore"),
    GOOGLEPLAY("googlePlay"),
    PAYPAL("paypal"),
    FAKE("fake"),
    MIRAI("mirai")
}
