/*
 * Holds an error description, built either from a caller's message and code or, when an OkHttp
 * response is passed, from the JSON "error" object in that response's body. The constructor does
 * all reading once and fills the public fields, and getInfo only formats them for logging.
 */
package com.mileren.newton

import okhttp3.Response
import org.json.JSONObject

open class NewtonError @JvmOverloads constructor(
    message: String,
    response: Response? = null, errorCode: String = NewtonErrorCode.SHOULD_NEVER_HAPPEN.value
) {

    var statusCode = 0
    var serverErrorCode : String = NewtonErrorCode.UNDEFINED.value
    var serverErrorMessage : String = "undefined"
    private var serverErrorExtra: String? = null
    private var response: Response? = null

    /**
     * The body is read with string(), which consumes it, so this block must be its only reader.
     * The body and the keys code, message and extra must all be present. A missing "extra" throws
     * after the first two were set, and the catch then resets all three, discarding even the
     * caller's message.
     */
    init {
        serverErrorMessage = message
        serverErrorCode = errorCode
        if (response != null) {
            this.response = response
            statusCode = response.code
            try {
                val body = response.body!!.string()
                val dataObj = JSONObject(body).getJSONObject("error")
                serverErrorCode = dataObj.getString("code")
                serverErrorMessage = dataObj.getString("message")
                serverErrorExtra = dataObj.getJSONObject("extra").toString()
            } catch (parseEx: Exception) {
                serverErrorCode = NewtonErrorCode.SHOULD_NEVER_HAPPEN.value
                serverErrorMessage = "UNKNOWN"
                serverErrorExtra = null
            }
        }
    }

    fun getInfo(): String {
        var log = "NewtonError: "
        log += "serverErrorMessage: $serverErrorMessage\n"
        try {
            log += "statusCode: $statusCode\n"
            log += "serverErrorCode: $serverErrorCode\n"
            log += "serverErrorMessage: $serverErrorMessage\n"
            log += "serverErrorExtra: $serverErrorExtra\n"
            // The request and body details come from the stored response. Without a response they
            // print null.
            log += "httpRequest.Url: " + response?.request?.url + "\n"
            log += "httpRequest.Body: " + response?.request?.body + "\n"
            log += "httpResponse.Body: " + response?.body + "\n"
        } catch (e: Exception) {}
        return log
    }

}
