/*
 * Handles the server's reply to the purchase-list request for BuyActivity. On failure it swaps to
 * the failure screen. On success it decodes a JSON array of GetList rows and files each one by
 * list_no into shared state: the "-1" summary row into the possession and unread holders, "banner"
 * rows into the banner view, time, image and URL holders, "020" rows into checkList, and the rest
 * into dataList. BuyListUiUpdater reads that state, and this handler starts it on a new thread
 * only after the loop, so every value is in place first.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import kotlin.jvm.internal.Ref

//受信情報取得
internal class BuyListHandler(
        val activity: BuyActivity,
        val ipd: ProgressDialog,
        val possession: Ref.ObjectRef<String>,
        val unreadExchange: Ref.ObjectRef<String>,
        val unreadNews: Ref.ObjectRef<String>,
        val bannerView: Ref.ObjectRef<String>,
        val bannerTime: Ref.ObjectRef<String>,
        val bannerImgData: Array<String?>,
        val bannerUrlData: Array<String?>,
        val setApp: SharedPreferences,
        val bannerHandler: Handler
): (Request, Response, Result<String, FuelError>) -> Unit {
    /**
     * Handles the reply to the initial list request. It fills the Ref holders and banner arrays,
     * then starts BuyListUiUpdater on a new thread.
     */
    override operator fun invoke(
            request: Request
            , response: Response, result: Result<String, FuelError>)
    {
        when(result)
        {
            //失敗
            is Result.Failure -> {
                // Dismissed before leaving, so the progress dialog is not left showing over the
                // activity that is finished below.
                ipd.dismiss()

                //失敗画面
                val intent = Intent(activity, FailureActivity::class.java)
                // CLEAR_TOP with NEW_TASK clears activities above FailureActivity. finish() then
                // closes this screen, so back does not return to it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
                activity.finish()

            }
            //成功
            is Result.Success -> {

                // ipd is dismissed here, and on failure before the activity is finished.
                ipd.dismiss()

                //JSONデコード
                val objectMapper = jacksonObjectMapper()
                // Decodes the raw response bytes as a JSON array of GetList. Any other shape
                // throws here.
                val jsonObject = objectMapper.readValue<List<BuyActivity.GetList>>(String(response.data))

                // Rows are applied in server order. A later summary or banner row with the same
                // key overwrites an earlier one, and list rows keep the order they arrive in.
                for(i in 0 until jsonObject.count())
                {
                    // Row "-1" holds the summary values: list_1 to possession, list_2 to
                    // unreadExchange, list_3 to unreadNews.
                    if(jsonObject[i].list_no == "-1")
                    {
                        // These Ref holders are shared by reference with the caller, so these
                        // writes are the values BuyListUiUpdater later shows.
                        possession.element = jsonObject[i].list_1
                        unreadExchange.element = jsonObject[i].list_2
                        unreadNews.element = jsonObject[i].list_3
                    }
                    else
                    {
                        //バナー
                        if(!(jsonObject[i].list_no.indexOf("banner") == -1))
                        {
                            // Only banner0 to banner50 match. banner0 sets view and time; bannerN
                            // fills slot N-1, so banner3 lands at index 2. Both arrays must be
                            // long enough for the highest N received.
                            for(ii in 0..50)
                            {
                                // The match is exact: "banner07" and "banner51" contain "banner"
                                // but equal no "banner$ii", so they are dropped.
                                if(jsonObject[i].list_no == "banner$ii")
                                {
                                    when(ii)
                                    {
                                        // BuyListUiUpdater later parses bannerTime with toInt() as
                                        // seconds, so list_2 on the banner0 row must be an integer
                                        // string.
                                        0 -> {bannerView.element = jsonObject[i].list_1
                                            bannerTime.element = jsonObject[i].list_2}
                                        else -> {bannerImgData[ii - 1] = jsonObject[i].list_1
                                            bannerUrlData[ii - 1] = jsonObject[i].list_2}
                                    }
                                }
                            }
                        }
                        else
                        {
                            // "020" rows go to checkList. "200" rows are kept only when list_1 is
                            // "2", with util_path prepended to list_3. All other rows go to
                            // dataList unchanged.
                            when(jsonObject[i].list_no)
                            {
                                "020" -> activity.checkList.add(BuyActivity.BuyClass(jsonObject[i].list_no, jsonObject[i].list_1, jsonObject[i].list_2, jsonObject[i].list_3, null))
                                "200" -> if(jsonObject[i].list_1 == "2") activity.dataList.add(BuyActivity.BuyClass(jsonObject[i].list_no, jsonObject[i].list_1, jsonObject[i].list_2, setApp.getString("util_path", "") + jsonObject[i].list_3, null))
                                else -> activity.dataList.add(BuyActivity.BuyClass(jsonObject[i].list_no, jsonObject[i].list_1, jsonObject[i].list_2, jsonObject[i].list_3, null))
                            }
                        }
                    }
                }

                // Started only after every row is parsed, so the next step sees filled holders and
                // lists.
                Thread(BuyListUiUpdater(this)).start()

            }
        }
    }
}
