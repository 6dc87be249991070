// Stand-in for the Play Billing library (not rebuilt here): which owned purchases a query asks for.
package com.android.billingclient.api

class QueryPurchasesParams private constructor(val productType: String) {

    class Builder internal constructor() {
        private var productType: String? = null

        fun setProductType(productType: String): Builder {
            this.productType = productType
            return this
        }

        fun build() = QueryPurchasesParams(requireNotNull(productType) { "The product type must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
