/*
 * Handles the reply to the re-fetch purchase query. Each returned purchase is consumed without
 * waiting for the result. Its JSON and signature are appended to two running strings in the same
 * loop. When the joined receipt is not empty, a new thread running ChkBuyThread sends both strings
 * on. The billing client is reached through the RefetchConfirmClickListener this listener was
 * created with.
 */
package xyz.selnedor.royal

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlin.jvm.internal.Ref

//グーグル未承認取得
internal class RefetchPurchasesListener(
        val outer: RefetchConfirmClickListener
): PurchasesResponseListener {

    /**
     * Consumes each pending in-app purchase and collects its JSON and signature for server
     * approval.
     */
    override fun onQueryPurchasesResponse(
            result: BillingResult,
            purchases: MutableList<Purchase>
    )
    {
        // A non-OK result or an empty list ends here silently, with no dialog or message.
        if(result.responseCode == BillingResponseCode.OK)
        {
            if(purchases.isNotEmpty())
            {

                // ObjectRef gives each string a mutable holder, and ChkBuyThread receives the
                // holders themselves, so the thread reads whatever text was joined here.
                val receipt = Ref.ObjectRef<String>()
                receipt.element = ""

                val signature = Ref.ObjectRef<String>()
                signature.element = ""

                // Example: two purchases with JSON A and B and signatures S and T end as
                // A%_%_%_%_%B and S%_%_%_%_%T, because only a non-empty accumulated string gets
                // the separator first.
                for (purchase in purchases) {

                    //購入データ消費
                    val consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                    // consumeAsync returns at once, so the upload below does not wait for
                    // consumption to finish.
                    outer.outer.outer.bc.consumeAsync(consumeParams, RefetchConsumeListener)

                    //受信用データ保持
                    receipt.element = receipt.element + (if(receipt.element.isEmpty()) purchase.originalJson else "%_%_%_%_%" + purchase.originalJson)
                    // Signatures are appended in the same pass and order as the JSON, so the parts
                    // of both strings follow the purchase list order.
                    signature.element = signature.element + (if(signature.element.isEmpty()) purchase.signature else "%_%_%_%_%" + purchase.signature)

                }

                // Skips the upload when every originalJson came back empty.
                if(receipt.element.isNotEmpty())
                {

                    //承認済みデータ発見
                    Thread(ChkBuyThread(this,receipt,signature)).start()

                }

            }
        }
    }

}
