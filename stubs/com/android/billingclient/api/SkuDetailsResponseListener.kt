// Stand-in for the Play Billing library (not rebuilt here): the answer to querySkuDetailsAsync, called on the main thread.
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}
