/*
 * Runs on a worker thread only to post its work to the UI thread. There it shows the unread
 * counts, point balance and rotating banner that BuyListHandler gathered, then asks Play billing
 * for product details. The banner step reschedules itself on bannerHandler, so it keeps rotating
 * for as long as that handler runs its messages. buyList gets its adapter only in the billing
 * callback, after the "020" products are put at the front of dataList.
 */
package xyz.selnedor.royal

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams
import com.squareup.picasso.Picasso

//受信情報表示
internal class BuyListUiUpdater(
        val outer: BuyListHandler
): Runnable {

    /**
     * Shows the values BuyListHandler collected, then asks the billing client for the
     * SkuDetails of the "020" products in checkList. Each product found is put at the top of
     * dataList as a "020" row carrying its SkuDetails, and the list is bound to buyList.
     */
    override fun run() {
        outer.activity.runOnUiThread {

            //未読件数
            val newsUnreadText = outer.activity.findViewById<TextView>(R.id.newsUnreadText)
            // Any value other than "0", an empty string included, shows the badge with that text.
            when (outer.unreadNews.element) {
                "0" -> newsUnreadText.visibility = View.GONE
                else -> {
                    newsUnreadText.visibility = View.VISIBLE
                    newsUnreadText.text = outer.unreadNews.element
                }
            }
            val exchangeUnreadText = outer.activity.findViewById<TextView>(R.id.exchangeUnreadText)
            when (outer.unreadExchange.element) {
                "0" -> exchangeUnreadText.visibility = View.GONE
                else -> {
                    exchangeUnreadText.visibility = View.VISIBLE
                    exchangeUnreadText.text = outer.unreadExchange.element
                }
            }

            //所持ポイント
            outer.activity.findViewById<TextView>(R.id.possessionText).text = outer.possession.element

            //バナー
            val bannerLayout = outer.activity.findViewById<LinearLayout>(R.id.bannerLayout)
            val bannerButton = outer.activity.findViewById<ImageButton>(R.id.bannerButton)
            // Only "1" hides the banner. Any other value starts the rotation.
            when (outer.bannerView.element) {
                "1" -> bannerLayout.visibility = View.GONE
                else -> {
                    bannerLayout.visibility = View.VISIBLE
                    var bannerNo = 0
                    var bannerUrl = ""
                    // rotates the banner image every bannerTime seconds
                    val bannerRunnable: Runnable = object : Runnable {
                        override fun run() {
                            // On the first pass bannerNo is 0, so it stays 0 and bannerImgData[0]
                            // is shown. Each later pass shows the next slot and falls back to 0
                            // once the index passes 49 or reaches an empty slot. With slots 0 to 2
                            // filled, the order is 0, 1, 2, 0, 1, 2.
                            if (bannerNo !in 1..49) bannerNo = 0 else if (outer.bannerImgData[bannerNo].isNullOrEmpty()) bannerNo = 0
                            bannerUrl = outer.bannerUrlData[bannerNo].orEmpty()
                            Picasso.with(outer.activity)
                                .load(outer.setApp.getString("util_path", "") + outer.bannerImgData[bannerNo])
                                .into(bannerButton)
                            // bannerTime is in seconds, so "5" reschedules after 5,000 ms. A
                            // non-numeric value throws here.
                            outer.bannerHandler.postDelayed(this, (outer.bannerTime.element.toInt() * 1_000).toLong())
                            bannerNo++
                        }
                    }
                    outer.bannerHandler.post(bannerRunnable)
                    // The click opens the URL stored by the latest rotation step, so it follows
                    // the banner now shown.
                    bannerButton.setOnClickListener {
                        if (bannerUrl != "") {
                            outer.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bannerUrl)))
                        }
                    }
                }
            }

            //商品
            val skuParams = SkuDetailsParams.newBuilder()
                    .setSkusList(outer.activity.checkList.map { it.classData2 })
                    .setType(BillingClient.SkuType.INAPP)
            // A null skuDetailsList counts as empty, so only the server rows are listed, and the
            // adapter is set either way.
            outer.activity.bc.querySkuDetailsAsync(skuParams.build()) { _, skuDetailsList ->
                // Products keep the order of checkList; a SKU the billing client does not know is
                // not listed, since it could not be bought.
                val products = ArrayList<BuyActivity.BuyClass>()
                for (check in outer.activity.checkList) {
                    val skuDetails = skuDetailsList.orEmpty().firstOrNull { it.sku == check.classData2 }
                    if (skuDetails != null) {
                        products.add(BuyActivity.BuyClass(check.classData1, check.classData2, check.classData3, check.classData4, skuDetails))
                    }
                }
                // Inserting at index 0 puts the products above the rows from BuyListHandler.
                // BuyItemClickListener indexes dataList by position, so this order must match what
                // the list shows.
                outer.activity.dataList.addAll(0, products)
                outer.activity.findViewById<ListView>(R.id.buyList).adapter = BuyActivity.BuyAdapter(outer.activity, outer.activity.dataList)
            }
        }
    }
}
