/*
 * Carries the decoded ChkBuy result from ChkBuyHandler's worker thread back to the UI thread for
 * display.
 */
package xyz.selnedor.royal

//グーグル承認結果集計
internal class ChkBuyResultThread(
        val outer: ChkBuyHandler
        , val chkBuyRead: BuyActivity.ChkBuy
): Runnable
{
    override fun run() {
        // Switches back to the UI thread because the next step writes to a TextView.
        outer.outer.outer.outer.outer.outer.outer.runOnUiThread(ChkBuyUiUpdater(this))
    }
}
