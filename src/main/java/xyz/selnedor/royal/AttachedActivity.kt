/*
 * Loads and shows one attached image for a conversation partner. It posts the membership value
 * from SetMember and the "id" intent extra to a get_view endpoint under a base URL stored in
 * preferences. The JSON reply is parsed into GetView, and its view_state decides what happens
 * next: a point-shortage dialog leading to BuyActivity, the image loaded with Picasso and possibly
 * shrunk, or an error dialog that closes the screen. A network failure opens FailureActivity
 * instead.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_attached.*
import org.jetbrains.anko.indeterminateProgressDialog
import java.nio.charset.Charset

class AttachedActivity : AppCompatActivity() {

    /* APIレスポンス用データクラス */
    data class GetView(val view_state: String, val attached: String, val width: String, val height: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attached)

        /**
         * The "util_setting" preferences supply both the API base URL ("util_url") and the image
         * path prefix ("util_path"). A missing key gives an empty prefix.
         */
        val sharePref = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val setMember = SetMember(this).selector()

        val progress = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        progress.show()

        /**
         * The caller must pass the "id" extra, because `!!` throws when it is absent.
         */
        val attachedId = intent.getStringExtra("id")!!
        val pathGetView = sharePref.getString("util_url","") + "/attached/get_view.php"

        val paramsSendMessage = listOf(
            "member_ship" to setMember.memberShip,
            "id" to attachedId)

        pathGetView.httpPost(paramsSendMessage).responseString(Charset.forName("UTF8")) { _, response, result ->
            when (result) {
                /* 通信エラー */
                is Result.Failure -> {
                    progress.dismiss()
                    // These flags clear any copy of FailureActivity already on the stack before it
                    // is shown, and this screen then finishes.
                    val intentFailLogin = Intent(this, FailureActivity::class.java)
                    intentFailLogin.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intentFailLogin)
                    finish()
                }
                /* 通信成功 */
                is Result.Success -> {
                    progress.dismiss()
                    /* Json変換 */
                    val jsonData = String(response.data, Charsets.UTF_8)
                    val objectMapper = jacksonObjectMapper()
                    // Each of the four GetView fields must be present as a non-null string, or
                    // readValue throws.
                    val viewRes: GetView = objectMapper.readValue(jsonData)

                    /* UIスレッド */
                    Thread {
                        // Dialogs and view changes are posted to the main thread through
                        // runOnUiThread.
                        runOnUiThread {
                            when (viewRes.view_state) {
                                "FAIL" -> {
                                    val alert = AlertDialog.Builder(this)
                                    alert.setCancelable(false)
                                    alert.setMessage("ポイントが不足しています。")
                                    // The dialog is not cancelable, so this button is the only way
                                    // out, and it replaces this screen with BuyActivity.
                                    alert.setPositiveButton("Pt購入") { _, _ ->
                                        val intentBuy = Intent(this, BuyActivity::class.java)
                                        intentBuy.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intentBuy)
                                        finish()
                                    }
                                    alert.show()
                                }
                                "OK" -> {
                                    val attachedPath = sharePref.getString("util_path", "") + viewRes.attached
                                    Picasso.with(this).load(attachedPath).into(partnerAttachedImage)

                                    /* 表示領域が指定サイズより大きい場合、リサイズ */
                                    val resizeWidth = viewRes.width.toInt() * resources.displayMetrics.density
                                    val resizeHeight = viewRes.height.toInt() * resources.displayMetrics.density
                                    // The view is shrunk only when both its current width and
                                    // height exceed the targets.
                                    if(partnerAttachedImage.width > resizeWidth && partnerAttachedImage.height > resizeHeight) {
                                        partnerAttachedImage.layoutParams.width = resizeWidth.toInt()
                                        partnerAttachedImage.layoutParams.height = resizeHeight.toInt()
                                        // This shifts the view toward centre. For example, a 1000
                                        // px wide view with a 400 px target gets x = 500 − 200 =
                                        // 300.
                                        partnerAttachedImage.x = (partnerAttachedImage.width / 2 - resizeWidth.toInt() / 2).toFloat()
                                    }
                                }
                                else -> {
                                    val alert = AlertDialog.Builder(this)
                                    alert.setCancelable(false)
                                    alert.setMessage("表示出来ませんでした。")
                                    alert.setPositiveButton("閉じる") { _, _ ->
                                        finish()
                                    }
                                    alert.show()
                                }
                            }
                        }
                    }.start()
                }
            }
        }

        /**
         * The return button just closes this activity.
         */
        returnButton.setOnClickListener { finish() }
    }
}
