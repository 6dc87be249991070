/*
 * Builds and sends the POST that uploads the pending purchase receipts and signatures, with the
 * member id, to chk_buy.php under the util_view base URL. The reply goes to ChkBuyHandler.
 * ChkBuyThread posts this runnable to the UI thread and owns the receipt and signature holders it
 * reads.
 */
package xyz.selnedor.royal

import com.github.kittinunf.fuel.Fuel
import java.nio.charset.Charset

internal class ChkBuyRequest(
        val outer: ChkBuyThread): Runnable {

    /**
     * Must run on the UI thread, because it shows ipd before sending.
     */
    override fun run() {

        //進捗画面
        outer.outer.outer.outer.ipd.show()

        //受信ファイル設定
        val urlStringBuffer = StringBuffer()
        // If util_view is unset, the URL becomes just "/chk_buy.php".
        urlStringBuffer.append(outer.outer.outer.outer.setApp.getString("util_view",""))
        urlStringBuffer.append("/chk_buy.php")

        //送信データ
        val map = HashMap<String, String?>()
        // receipt and signature hold every pending purchase joined by "%_%_%_%_%" in the same
        // order. An entry at a given position in one pairs with the entry at that position in the
        // other.
        map["member_ship"] = outer.outer.outer.outer.getMember.memberShip
        map["receipt"] = outer.receipt.element
        map["signature"] = outer.signature.element
        val data = map.toList()
        val charset = Charset.forName("UTF8")

        //送信
        val str: String = urlStringBuffer.toString()
        val url = Fuel.post(str, data)

        url.responseString(charset, ChkBuyHandler(this))

    }
}
