// Stand-in for the Play Billing library (not rebuilt here): the answer to queryPurchasesAsync, called on the main thread.
package com.android.billingclient.api

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}
