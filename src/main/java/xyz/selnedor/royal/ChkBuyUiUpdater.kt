/*
 * Shows the new balance from ChkBuy and reports each purchase amount to Adjust as a revenue event.
 */
package xyz.selnedor.royal

import android.widget.TextView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

internal class ChkBuyUiUpdater(
        val outer: ChkBuyResultThread): Runnable
{
    override fun run() {

        // An empty amount leaves both the balance text and the tracked events untouched.
        if(outer.chkBuyRead.amount.isNotEmpty())
        {
            //所持トークン
            val possessionText: TextView = outer.outer.outer.outer.outer.outer.outer.outer.findViewById(R.id.possessionText)
            possessionText.text = outer.chkBuyRead.possession

            //アフィリエイトイベント設定
            val amount = outer.chkBuyRead.amount.split("%_%_%_%_%")
            for(i in amount)
            {
                val event = AdjustEvent("xyug4m")
                event.setRevenue(i.toDouble(), "JPY")
                Adjust.trackEvent(event)
            }

        }

    }
}
