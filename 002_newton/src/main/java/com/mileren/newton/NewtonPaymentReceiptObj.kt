/*
 * Parses a payment receipt JSON string into plain string fields plus two private helpers:
 * TypeExtra for billing timestamps and ProviderExtra for carrier details. The constructor first
 * reads the common fields. It then uses the type and provider strings to pick which nested extra
 * object to hand, as text, to each helper. The public getters only forward to those helpers,
 * turning timestamps in seconds into Date objects. They return null wherever a helper was never
 * built or its parse failed.
 */
package com.mileren.newton

import java.util.Date
import org.json.JSONObject

open class NewtonPaymentReceiptObj @JvmOverloads constructor(obj: String? = null) {

    var product: String? = null
    var item: String? = null
    var provider: String? = null
    var state: String? = null
    var type: String? = null

    private var typeExtra: TypeExtra? = null
    private var providerExtra: ProviderExtra? = null

    /**
     * typeExtra and providerExtra print their raw JSON text, or null when no helper was created.
     */
    fun getInfo(): String {
        var log = ""
        try {
            log += "product: $product\n"
            log += "item: $item\n"
            log += "provider: $provider\n"
            log += "state: $state\n"
            log += "type:$type\n"
            log += "typeExtra:" + typeExtra?.getInfo3() + "\n"
            log += "providerExtra:" + providerExtra?.getInfo2() + "\n"
        } catch (e: java.lang.Exception) { }
        return log
    }

    /**
     * Timestamps are in seconds and Date takes milliseconds, so 90 becomes Date(90000). The result
     * is null when the type had no extra or its parse failed.
     */
    fun getNextBilling(): Date? {
        return typeExtra?.getNextBilling2()?.let { Date(it * 1000) }
    }

    fun getLastBilling(): Date? {
        return typeExtra?.getLastBilling2()?.let { Date(it * 1000) }
    }

    fun getStartBilling(): Date? {
        return typeExtra?.getStartBilling2()?.let { Date(it * 1000) }
    }

    /**
     * Null when the provider was unmatched or its extra lacked country.
     */
    fun getCountry(): String? {
        return providerExtra?.getCountry2()
    }

    /**
     * Also null when country was missing, because country is parsed first and a failure stops the
     * operator read.
     */
    fun getMobileOperator(): String? {
        return providerExtra?.getOperator()
    }

    /**
     * Holds the three billing timestamps of a type extra object.
     */
    private class TypeExtra @JvmOverloads constructor(obj: String? = null) {

        private var body: String? = null
        private var nextBillingTs: Long? = null
        private var startTs: Long? = null
        private var lastBillingTs: Long? = null

        fun getNextBilling2(): Long? {
            return nextBillingTs
        }

        fun getStartBilling2(): Long? {
            return startTs
        }

        fun getLastBilling2(): Long? {
            return lastBillingTs
        }

        fun getInfo3(): String {
            var log = ""
            try {
                log += " body:" + body + "\n"
            } catch (e: Exception) { }
            return log
        }

        /**
         * body is kept before parsing, so getInfo3 shows the raw text even if parsing fails. All
         * three keys are needed: a missing start_ts leaves nextBillingTs set and the other two
         * null.
         */
        init {
            if (obj != null) {
                try {
                    this.body = obj
                    val json = JSONObject(obj)
                    nextBillingTs = json.getLong("next_billing_ts")
                    startTs = json.getLong("start_ts")
                    lastBillingTs = json.getLong("last_billing_ts")
                } catch (e: Exception) { }
            }
        }
    }

    /**
     * Holds country and operator from a provider extra object.
     */
    private class ProviderExtra @JvmOverloads constructor(obj: String? = null) {

        private var body: String? = null
        private var country: String? = null
        private var operator: String? = null

        fun getCountry2(): String? {
            return country
        }

        fun getOperator(): String? {
            return operator
        }

        fun getInfo2(): String {
            var log = ""
            try {
                log += " body:" + this.body + "\n"
            } catch (e: Exception) { }
            return log
        }

        /**
         * As in TypeExtra, body survives a failed parse, and country must be present for operator
         * to be read.
         */
        init {
            if (obj != null) {
                try {
                    this.body = obj
                    val json = JSONObject(obj)
                    country = json.getString("country")
                    operator = json.getString("operator")
                } catch (e: Exception) { }
            }
        }
    }

    /**
     * Fields are read in order, so a missing key leaves the earlier ones set and the later ones,
     * plus both extras, null. Comparisons against enum values are exact strings: a type of
     * "recurrent" matches nothing and leaves typeExtra null.
     */
    init {
        if (obj != null) {
            try {
                val json = JSONObject(obj)
                product = json.getString("product")
                item = json.getString("item")
                provider = json.getString("provider")
                state = json.getString("state")
                type = json.getString("type")
                // Each type expects its own key; for example, RECURRENT reads
                // type_recurrent_extra. A missing key throws into the outer catch, which also
                // skips the provider extra.
                if (type == NewtonPaymentType.RECURRENT.value) {
                    typeExtra =
                        TypeExtra(json.getJSONObject("type_recurrent_extra").toString())
                } else if (type == NewtonPaymentType.CONSUMABLE.value) {
                    typeExtra =
                        TypeExtra(json.getJSONObject("type_consumable_extra")
                            .toString())
                } else if (type == NewtonPaymentType.TIMED_ACCESS.value) {
                    typeExtra =
                        TypeExtra(json.getJSONObject("type_timed_access_extra")
                            .toString())
                } else if (type == NewtonPaymentType.NOT_CONSUMABLE.value) {
                    typeExtra =
                        TypeExtra(json.getJSONObject("type_not_consumable_extra")
                            .toString())
                }
                // Providers follow the same scheme: "googlePlay" selects
                // provider_googleplay_extra, and an unknown provider leaves providerExtra null.
                if (provider == NewtonPaymentProvider.CARRIER.value) {
                    providerExtra =
                        ProviderExtra(json.getJSONObject("provider_carrier_extra")
                            .toString())
                } else if (provider == NewtonPaymentProvider.LOCAL.value) {
                    providerExtra =
                        ProviderExtra(json.getJSONObject("provider_local_extra")
                            .toString())
                } else if (provider == NewtonPaymentProvider.APPLESTORE.value) {
                    providerExtra =
                        ProviderExtra(json.getJSONObject("provider_applestore_extra")
                            .toString())
                } else if (provider == NewtonPaymentProvider.GOOGLEPLAY.value) {
                    providerExtra =
                        ProviderExtra(json.getJSONObject("provider_googleplay_extra")
                            .toString())
                } else if (provider == NewtonPaymentProvider.PAYPAL.value) {
                    providerExtra =
                        ProviderExtra(json.getJSONObject("provider_paypal_extra")
                            .toString())
                } else if (provider == NewtonPaymentProvider.FAKE.value) {
                    providerExtra =
                        ProviderExtra(json.getJSONObject("provider_fake_extra")
                            .toString())
                } else if (provider == NewtonPaymentProvider.MIRAI.value) {
                    providerExtra =
                        ProviderExtra(json.getJSONObject("provider_mirai_extra")
                            .toString())
                }
            } catch (e: Exception) { }
        }
    }

}
