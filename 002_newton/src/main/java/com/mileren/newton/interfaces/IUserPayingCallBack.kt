package com.mileren.newton.interfaces

import com.mileren.newton.NewtonError
import com.mileren.newton.NewtonPaymentObj

/**
 * Paying callbacks
 */
interface IUserPayingCallBack {
    /**
     * This is the success callback for payments.
     * @param newtonPaymentObj a [NewtonPaymentObj] object witch contains all the purchase details.
     */
    fun onSuccess(newtonPaymentObj: NewtonPaymentObj)

    /**
     * This is the failure callback for payments.
     * @param error The error that occurred
     */
    fun onFailure(error: NewtonError)
}
