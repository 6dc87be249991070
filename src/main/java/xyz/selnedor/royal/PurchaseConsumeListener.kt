/*
 * Runs after the billing library reports a purchase consumed. It posts the stored receipt and
 * signature, with the member's membership, to exe_buy.php under the util_view address, then shows
 * the outcome on the BuyActivity. Work moves from a new thread onto the UI thread, where the
 * progress dialog is shown and the Fuel request starts. Fuel's callback either opens
 * FailureActivity or parses the JSON reply into BuyActivity.ExeBuy, whose buy_state picks one of
 * three alerts. The receipt and signature are read only at this point, so they must already be
 * saved in preferences.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset

// 購入成功時の制御
class PurchaseConsumeListener(val owner: BuyActivity, val preferences: SharedPreferences, val dialog: ProgressDialog, val member: SetData) : ConsumeResponseListener {

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        // Any other response code does nothing here: no request is sent and no dialog appears.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // スレッド作成
            Thread(Runnable {
                // 非同期処理
                owner.runOnUiThread {
                    // サーバへ支払い完了をリクエスト

                    // 最新のreceipt、signatureを取得
                    val receipt = preferences.getString("receipt", "")!!
                    // Missing values become empty strings instead of null, so the POST still goes
                    // out with blank fields.
                    val signature = preferences.getString("signature", "")!!

                    //ダイアログ処理
                    dialog.show()

                    // POST送信URL
                    val url = preferences.getString("util_view", "") + "/exe_buy.php"

                    // POSTパラメータ連想配列
                    val endPointParameters = HashMap<String, String>()
                    // The three values are sent as form parameters; toList turns the map into the
                    // key-value pairs Fuel.post takes, and a HashMap gives them no fixed order.
                    endPointParameters.put("member_ship", member.memberShip)
                    endPointParameters.put("receipt", receipt)
                    endPointParameters.put("signature", signature)

                    // HTTPリクエスト作成
                    val request = Fuel.post(url, endPointParameters.toList())

                    // 文字コードを設定
                    val charset = Charset.forName("UTF8")

                    // 非同期通信実行
                    request.responseString(charset) { request, response, result ->

                        when(result){
                            // 通信失敗
                            is Result.Failure -> {
                                // エラー表示のアクティビティへ遷移させる
                                val errorView = Intent(owner, FailureActivity::class.java)
                                // NEW_TASK with CLEAR_TOP starts the error screen and closes
                                // activities above an existing FailureActivity. The purchase
                                // screen is then finished, so Back does not return to it.
                                errorView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                                // 遷移を実行
                                owner.startActivity(errorView)

                                // 自分自身のActivityは破棄
                                owner.finish()
                            }

                            // 通信結果の所得完了時
                            is Result.Success -> {
                                //ダイアログ削除
                                dialog.dismiss()

                                // 支払い結果
                                val mapper = jacksonObjectMapper()
                                // Kotlin's String(ByteArray) decodes the body as UTF-8; a reply
                                // that does not match ExeBuy makes readValue throw.
                                val buy = mapper.readValue<BuyActivity.ExeBuy>(String(response.data), object : TypeReference<BuyActivity.ExeBuy>(){})

                                // 非同期で実行
                                Thread(Runnable {
                                    // 非同期処理
                                    owner.runOnUiThread {
                                        // OK means points were applied, OK2 means payment is still
                                        // pending, and any other value, including an empty one,
                                        // means the points could not be applied.
                                        when (buy.buy_state) {
                                            "OK" -> {

                                                 // ポイントの反映が完了
                                                 val builder = AlertDialog.Builder(owner)
                                                 // The dialog cannot be cancelled, so the user must
                                                 // press the button; only that press updates the
                                                 // possession text and reports revenue.
                                                 builder.setCancelable(false)
                                                 builder.setMessage("ご購入ありがとうございます。")
                                                 builder.setPositiveButton("閉じる") { dialogInterface, i ->
                                                     // 所持ポイントをセット
                                                     val possessionText = owner.findViewById<TextView>(R.id.possessionText)
                                                     // The possession value is shown exactly as the
                                                     // server returned it, with no formatting.
                                                     possessionText.setText(buy.possession)

                                                     // 支払い報告
                                                     val event = AdjustEvent("ADJUST_EVENT_TOKEN")
                                                     // For example, an amount of "1200" becomes 1200.0
                                                     // reported in yen; text that is not a number makes
                                                     // parseDouble throw inside the click handler.
                                                     event.setRevenue(java.lang.Double.parseDouble(buy.amount), "JPY")
                                                     Adjust.trackEvent(event)
                                                 }
                                                 builder.show()
                                            }
                                            "OK2" -> {
                                                val builder = AlertDialog.Builder(owner)
                                                builder.setCancelable(false)
                                                builder.setMessage("購入はまだ完了していません。\nお支払い完了後、ポイントが反映されます。")
                                                // For a pending payment, nothing on the screen
                                                // changes; the button only closes the alert.
                                                builder.setPositiveButton("閉じる", EmptyClickListener)
                                                builder.show()
                                            }
                                            else -> {
                                                val builder = AlertDialog.Builder(owner)
                                                builder.setCancelable(false)
                                                builder.setMessage("ポイント反映出来ませんでした。")
                                                builder.setPositiveButton("閉じる", EmptyClickListener)
                                                // Any unknown state lands here and leaves the shown
                                                // points unchanged.
                                                builder.show()
                                            }
                                        }
                                    }
                                }).start()
                            }
                        }
                    }
                }
            }).start()
        }
    }

}
