/*
 * Receives the server's answer to the receipt check that ChkBuyRequest sends. A failed request
 * opens the failure screen. A successful one dismisses the progress dialog, decodes the body into
 * ChkBuy and hands it to ChkBuyResultThread on a new thread, which returns to the UI thread to
 * update the balance. The activity and dialog are reached through the chain of outer references
 * back from ChkBuyRequest.
 */
package xyz.selnedor.royal

import android.content.Intent
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

//承認開始
internal class ChkBuyHandler(
        val outer: ChkBuyRequest
): (Request, Response, Result<String, FuelError>) -> Unit
{
    // Handles the chk_buy.php reply to the uploaded receipts and signatures.
    override operator fun invoke(
            request: Request
            , response: Response, result: Result<String, FuelError>)
    {

        // Failure covers any error Fuel reports for the request, and the body is not decoded on
        // that path.
        when(result)
        {
            //失敗
            is Result.Failure -> {

                //失敗画面
                val intent = Intent(outer.outer.outer.outer.outer.outer, FailureActivity::class.java)
                // This activity is not finished here, and ipd is not dismissed on this path.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                outer.outer.outer.outer.outer.outer.startActivity(intent)

            }
            //成功
            is Result.Success -> {

                // This is the ProgressDialog held by BuyItemClickListener, shown just before the
                // post.
                outer.outer.outer.outer.outer.ipd.dismiss()

                //JSONデコード
                val objectMapper = jacksonObjectMapper()
                // The body is decoded straight from response bytes into ChkBuy. A malformed body
                // throws here, before the follow-up thread starts.
                val jsonObject = objectMapper.readValue<BuyActivity.ChkBuy>(response.data)

                //承認後処理
                Thread(ChkBuyResultThread(this,jsonObject)).start()

            }
        }

    }
}
