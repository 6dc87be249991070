// Stand-in for the Play Billing library (not rebuilt here): the outcome of a purchase flow, called on the main thread.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
