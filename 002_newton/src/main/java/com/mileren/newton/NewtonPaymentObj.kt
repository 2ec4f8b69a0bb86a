/*
 * Reads a payment status from a server JSON response body into isPaying and a parsed receipt.
 */
package com.mileren.newton

import com.mileren.newton.http.NewtonServerJsonResponse

open class NewtonPaymentObj @JvmOverloads constructor(response: NewtonServerJsonResponse? = null) {

    var isPaying = false
    var payment: NewtonPaymentReceiptObj? = null

    fun getInfo(): String {
        var log = "NewtonPaymentObj: "
        log += "isPaying: $isPaying\n"
        try {
            val pyStr = payment?.getInfo()
            log += "payment: $pyStr\n"
        } catch (e: Exception) { }
        return log
    }

    /**
     * is_paying is read first, so a body lacking "payment" still sets isPaying and leaves payment
     * null. Any failure is swallowed.
     */
    init {
        response?.responseBody?.let {
            try {
                isPaying = it.getBoolean("is_paying")
                val paymentStr = it.getJSONObject("payment").toString()
                payment = NewtonPaymentReceiptObj(paymentStr)
            } catch (e: Exception) { }
        }
    }

}
