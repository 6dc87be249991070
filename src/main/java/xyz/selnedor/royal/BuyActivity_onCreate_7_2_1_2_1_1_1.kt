package xyz.selnedor.royal

//グーグル承認結果集計
internal class BuyActivity_onCreate_7_2_1_2_1_1_1(
        val outer: BuyActivity_onCreate_7_2_1_2_1_1
        , val chkBuyRead: BuyActivity.ChkBuy
): Runnable
{
    override fun run() {
        // Switches back to the UI thread because the next step writes to a TextView.
        outer.outer.outer.outer.outer.outer.outer.runOnUiThread(BuyActivity_onCreate_7_2_1_2_1_1_1_1(this))
    }
}
