package com.mileren.newton.interfaces

import com.mileren.newton.NewtonError
import com.mileren.newton.identity.Identity
import java.util.ArrayList

/**
 * Identities passed to onSuccess may hold null fields where their JSON lacked keys.
 */
interface IIdentityCallBack {
    /**
     * Success callback
     * @param identities ArrayList of identities for a given user
     */
    fun onSuccess(identities: ArrayList<Identity>)

    /**
     * Failure callback
     * @param error The error that occurred
     */
    fun onFailure(error: NewtonError)
}
