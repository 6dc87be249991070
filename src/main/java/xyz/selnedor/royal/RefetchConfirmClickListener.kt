/*
 * Starts the re-fetch chain when the retry dialog is confirmed. An in-app purchase query goes to
 * the billing client, which the code reaches through the BuyItemClickListener that owns the
 * dialog. The reply goes to a RefetchPurchasesListener built with this instance, so that listener
 * can follow the same chain back to the client.
 */
package xyz.selnedor.royal

import android.content.DialogInterface
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams

//グーグル未承認データを承認する
internal class RefetchConfirmClickListener(
        val outer: BuyItemClickListener
): DialogInterface.OnClickListener {

    /**
     * Positive button of the retry dialog. It asks the billing client for held in-app purchases,
     * which RefetchPurchasesListener then handles.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {

        //グーグル未承認トークン取得
        val queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
        outer.outer.bc.queryPurchasesAsync(queryPurchasesParams.build(),
                RefetchPurchasesListener(this))

    }

}
