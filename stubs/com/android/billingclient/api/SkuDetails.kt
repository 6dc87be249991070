// Stand-in for the Play Billing library (not rebuilt here): a product the store knows.
package com.android.billingclient.api

class SkuDetails internal constructor(val sku: String)
