// Stand-in for the Play Billing library (not rebuilt here): a purchase, read from its receipt JSON.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val purchaseToken: String
    val purchaseState: Int

    init {
        val json = JSONObject(originalJson)
        purchaseToken = json.getString("purchaseToken")
        purchaseState = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    }
}
