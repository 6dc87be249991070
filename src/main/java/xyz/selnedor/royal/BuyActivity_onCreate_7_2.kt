package xyz.selnedor.royal

import android.content.DialogInterface
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams

//グーグル未承認データを承認する
internal class BuyActivity_onCreate_7_2(
        val outer: BuyActivity_onCreate_7
): DialogInterface.OnClickListener {

    /**
     * Positive button of the retry dialog. It asks the billing client for held in-app purchases,
     * which BuyActivity_onCreate_7_2_1 then handles.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {

        //グーグル未承認トークン取得
        val queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
        outer.outer.bc.queryPurchasesAsync(queryPurchasesParams.build(),
                BuyActivity_onCreate_7_2_1(this))

    }

}
