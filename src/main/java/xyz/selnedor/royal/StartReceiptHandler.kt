/*
 * Handles the Fuel reply to a receipt request for a BuyActivity. A failed request opens
 * FailureActivity and finishes the owner. A successful one dismisses the progress dialog and
 * parses the JSON into BuyActivity.ExeBuy. Then, on the UI thread, it clears the stored receipt
 * and signature, and only when buy_state is OK it shows the new possession and reports revenue.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.widget.TextView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

// Fuelライブラリを使用した非同期通信結果のハンドル処理
class StartReceiptHandler(private val owner: BuyActivity, private val dialog: ProgressDialog, private val preferences: SharedPreferences) : (Request, Response, Result< String, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when(result){
            // 通信失敗時の処理
            is Result.Failure -> {
                // エラー表示のアクティビティへ遷移させる
                val errorView = Intent(owner, FailureActivity::class.java)
                // NEW_TASK with CLEAR_TOP launches the error screen, and the owner then finishes
                // so Back cannot reopen it.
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
                val buy = mapper.readValue<BuyActivity.ExeBuy>(String(response.data), object : TypeReference<BuyActivity.ExeBuy>(){})

                // 非同期で実行
                Thread(Runnable {
                    owner.runOnUiThread(Runnable {
                        // The receipt and signature are blanked whatever buy_state says, so
                        // PurchaseConsumeListener posts empty values if it runs after this.
                        preferences.edit().putString("receipt", "").apply()
                        preferences.edit().putString("signature", "").apply()

                        // Any other state changes nothing on screen and shows no message.
                        if(buy.buy_state == "OK"){
                            //ポイント表示を更新
                            // 所持ポイントをセット
                            val possessionText = owner.findViewById<TextView>(R.id.possessionText)
                            possessionText.setText(buy.possession)

                            // 支払い報告
                            val event = AdjustEvent("ADJUST_EVENT_TOKEN")
                            // For example, an amount of "500" becomes 500.0 yen; text that is not
                            // a number throws here.
                            event.setRevenue(java.lang.Double.parseDouble(buy.amount), "JPY")
                            Adjust.trackEvent(event)

                        }
                    })
                }).start()
            }
        }
    }

}
