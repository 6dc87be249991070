// Stand-in for the Adjust SDK (ad attribution service, not rebuilt here): a tracked event, kept
// as given (token, revenue and currency, callback parameters).
package com.adjust.sdk

class AdjustEvent(val token: String) {

    var revenue: Double? = null
        private set
    var currency: String? = null
        private set
    val callbackParameters: MutableMap<String, String> = LinkedHashMap()

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }

    fun addCallbackParameter(key: String, value: String) {
        callbackParameters[key] = value
    }
}
