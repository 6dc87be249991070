// Stand-in for the Play Billing library (not rebuilt here): the client the app calls. It talks to
// no service; the stand-in's process-wide store (PlayStore) answers, and every listener is called
// later on the main thread, as the real library does. Purchases are unpaid unless a test calls
// payNextPurchase() first.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchases = false

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun enablePendingPurchases(): Builder {
            pendingPurchases = true
            return this
        }

        fun build(): BillingClient {
            val purchasesListener = requireNotNull(listener) { "A PurchasesUpdatedListener must be set" }
            require(pendingPurchases) { "enablePendingPurchases() must be called" }
            return BillingClient(purchasesListener)
        }
    }

    private val mainThread = Handler(Looper.getMainLooper())

    @Volatile
    private var ended = false

    /** Completes only when a test has called payNextPurchase(); otherwise the user cancels. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (ended) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val purchase = PlayStore.launch(params.skuDetails.sku)
        mainThread.post {
            if (purchase == null) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val code = answerCode()
        val details = if (code == BillingResponseCode.OK) PlayStore.skuDetails(params.skuType, params.skusList) else null
        mainThread.post { listener.onSkuDetailsResponse(BillingResult(code), details) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val code = answerCode()
        val purchases = if (code == BillingResponseCode.OK) PlayStore.owned(params.productType) else ArrayList()
        mainThread.post { listener.onQueryPurchasesResponse(BillingResult(code), purchases) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (ended) BillingResponseCode.SERVICE_DISCONNECTED else PlayStore.consume(params.purchaseToken)
        mainThread.post { listener.onConsumeResponse(BillingResult(code), params.purchaseToken) }
    }

    /** After this the client answers every call with SERVICE_DISCONNECTED. */
    fun endConnection() {
        ended = true
    }

    private fun answerCode() = if (ended) BillingResponseCode.SERVICE_DISCONNECTED else BillingResponseCode.OK

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        /**
         * Test hook: the NEXT launchBillingFlow completes, making a new purchase of its SKU owned
         * (PENDING when [pending], else PURCHASED). Nothing else makes a purchase paid.
         */
        @JvmStatic
        @JvmOverloads
        fun payNextPurchase(pending: Boolean = false) = PlayStore.payNext(pending)

        /** Test hook: every owned pending purchase becomes purchased (new JSON and signature). */
        @JvmStatic
        fun completePendingPurchases() = PlayStore.completePending()

        /** Test hook: forgets every owned purchase and the pay flag. */
        @JvmStatic
        fun resetStore() = PlayStore.reset()

        /** Test hook: the owned, unconsumed purchases (any state), oldest first. */
        @JvmStatic
        fun ownedPurchases(): List<Purchase> = PlayStore.owned(SkuType.INAPP)
    }
}
