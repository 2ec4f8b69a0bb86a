/*
 * Builds a read-only identity from a JSON object by copying each known key into a nullable
 * property with a private setter, so values are fixed at construction. With no JSON, or with
 * absent keys, those properties stay null.
 */
package com.mileren.newton.identity

import org.json.JSONObject

/**
 * Presentation for [Identity] object.<br></br>
 * Use this object to get an identity's details
 */
open class Identity @JvmOverloads constructor(identityJson: JSONObject? = null) {
    var id: String? = null
        private set
    var type: String? = null
        private set
    var identifier: String? = null
        private set
    var secret: String? = null
        private set
    var operator: String? = null
        private set
    var country: String? = null
        private set
    var confirmed: Boolean? = null
        private set
    val isValid: Boolean = true

    init {
        if (identityJson != null) {
            // The three keys share one try, so one failure skips the rest: if "type" is missing,
            // id is set but type and identifier stay null.
            try {
                this.id = identityJson.getString("identity_id")
                this.type = identityJson.getString("type")
                this.identifier = identityJson.getString("identifier")
            } catch (exception: Exception) {
            }

            // Each remaining key has its own try, so a missing or mistyped key leaves only that
            // property null.
            try {
                this.secret = identityJson.getString("secret")
            } catch (exception: Exception) {
            }

            try {
                this.operator = identityJson.getString("operator")
            } catch (exception: Exception) {
            }

            try {
                this.country = identityJson.getString("country")
            } catch (exception: Exception) {
            }

            try {
                // getBoolean also accepts the strings "true" or "false"; any other value throws
                // and leaves confirmed null.
                this.confirmed = identityJson.getBoolean("confirmed")
            } catch (exception: Exception) {
            }

        }
    }
}
