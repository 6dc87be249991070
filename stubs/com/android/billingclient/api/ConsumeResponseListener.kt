// Stand-in for the Play Billing library (not rebuilt here): the answer to consumeAsync, called on the main thread.
package com.android.billingclient.api

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
