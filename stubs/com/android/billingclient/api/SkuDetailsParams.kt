// Stand-in for the Play Billing library (not rebuilt here): which products a details query asks for.
package com.android.billingclient.api

/**
 * Keeps a copy of the SKU list and the type, and build() throws IllegalArgumentException unless
 * both were set.
 */
class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skusList: List<String>? = null
        private var skuType: String? = null

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = ArrayList(skusList)
            return this
        }

        fun setType(type: String): Builder {
            this.skuType = type
            return this
        }

        fun build() = SkuDetailsParams(
            requireNotNull(skusList) { "The SKU list must be set" },
            requireNotNull(skuType) { "The SKU type must be set" }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
