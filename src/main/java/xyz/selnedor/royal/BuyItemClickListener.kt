/*
 * Routes taps on views inside rows of BuyActivity's list to one of four actions, chosen by the
 * tapped view's id. They open OverviewActivity for the row, start a Play billing purchase with the
 * row's SkuDetails, ask in a dialog whether to refetch unreflected purchases, or open the row's
 * banner link. Rows are read from outer.dataList by the tapped position.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingFlowParams
import kotlin.jvm.internal.Ref

//項目選択
internal class BuyItemClickListener(
        val outer: BuyActivity,
        val ipd: ProgressDialog,
        val setApp: SharedPreferences,
        val getMember: SetData,
        val possession: Ref.ObjectRef<String>
): AdapterView.OnItemClickListener {

    /**
     * Branches on the clicked view's id. Every branch except chkBuyButton reads dataList[position], so
     * the adapter must list rows in dataList order.
     */
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    )
    {

        // A null view throws here.
        when(view!!.id)
        {
            R.id.overviewLayout -> {

                //概要画面
                val intent = Intent(outer, OverviewActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                // classData1 is sent as the "id" extra that OverviewActivity receives.
                intent.putExtra("id", outer.dataList[position].classData1)
                outer.startActivity(intent)

            }
            // classData5 must hold SkuDetails on purchasable rows; null throws.
            R.id.exeBuyButton -> {

                //購入開始
                val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(outer.dataList[position].classData5!!)
                        .build()

                // The purchase outcome goes to the billing client's PurchasesUpdatedListener and
                // is not returned here.
                outer.bc.launchBillingFlow(
                        outer,
                        billingFlowParams)

            }
            // This branch ignores position, so the check button on any row opens the same dialog.
            R.id.chkBuyButton -> {

                //未反映の購入データ再取得
                val dialog = AlertDialog.Builder(outer)
                // The dialog cannot be cancelled, so the user must choose one of the two buttons.
                dialog.setCancelable(false)
                dialog.setMessage("未反映の購入データを再取得しますか？")
                dialog.setNegativeButton("しない", RefetchCancelClickListener)
                // All constructor values are public vals, so the confirm listener gets outer, ipd,
                // setApp, getMember and possession through this instance.
                dialog.setPositiveButton("する", RefetchConfirmClickListener(this))
                dialog.show()

            }
            R.id.wallButton -> {

                //バナーリンク
                if(outer.dataList[position].classData3.isNotEmpty()) {
                    // classData3 is parsed as given. ACTION_VIEW leaves it to the system to pick
                    // the app that opens it.
                    val urlString = Uri.parse(outer.dataList[position].classData3)
                    val intent = Intent(Intent.ACTION_VIEW, urlString)
                    outer.startActivity(intent)
                }

            }
        }

    }
}
