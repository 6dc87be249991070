/*
 * Fetches a transfer code for the stored member and shows it. onCreate shows a loading dialog and
 * posts the member ship to the get_code script under the base URL from "util_setting". On success
 * it parses the UTF-8 body into GetCode and writes its code into issueText on the UI thread. A
 * failed request or an unreadable body sends the user to FailureActivity and closes this screen.
 * The back button is wired after the request is started, so it works while the reply is still
 * pending and leads to MenuActivity.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

class IssueActivity : AppCompatActivity() {

    // データクラス
    data class GetCode(
        val code: String
    )

    // アクティビティ開始処理
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // layout設定（今作業中のXMLファイル指定）
        setContentView(R.layout.activity_issue)

        // util情報取得処理
        val util = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        // データ取り出しインスタンス生成処理
        val setMember = SetMember(this)

        // データ取り出し処理
        val setData = setMember.selector()

        // プログレスダイアログ
        val progressDialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")

        // プログレスダイアログ表示
        progressDialog.show()

        // URL情報設定処理
        val url = util?.getString("util_url", "") + "/issue/get_code.php"

        // パラメータ設定処理
        val parameters = hashMapOf<String, String>()
        /**
         * Only the member ship from SetMember's selector is posted; nothing typed on this screen
         * affects which code comes back.
         */
        parameters["member_ship"] = setData.memberShip

        // 通信処理
        Fuel.post(url, parameters.toList()).responseString(Charset.forName("UTF8")) { _, response, result ->

            // レスポンス判定
            when (result) {

                // 通信失敗時処理
                is Result.Failure -> {
                    // The loading dialog is dismissed before navigating so it is not left showing
                    // when this activity finishes.
                    progressDialog.dismiss()

                    // 画面移動処理
                    val intent = Intent(
                        this,
                        FailureActivity::class.java
                    )
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)

                    // アクティビティ終了処理
                    finish()

                }

                // 通信成功時処理
                is Result.Success -> {

                    // プログレスダイアログ非表示化
                    progressDialog.dismiss()

                    // jackson生成処理
                    val mapper = jacksonObjectMapper()

                    // レスポンス情報設定処理
                    val getCode = try {
                        // The whole body is decoded as UTF-8 and must be a JSON object that maps
                        // onto GetCode, for example {"code": "..."} fills code; a missing code
                        // field, or an extra unknown field under Jackson's default settings, also
                        // raises a JsonProcessingException and lands in the catch.
                        mapper.readValue<GetCode>(response.data.toString(Charset.forName("UTF8")))
                    } catch (e: JsonProcessingException) {
                        // A body that is not this JSON, such as an error page, fails like the request.
                        startActivity(Intent(this, FailureActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                        finish()
                        // Leaves only this callback, so the issueText update below never runs once
                        // the failure screen has been started.
                        return@responseString
                    }

                    // スレッド処理
                    Thread(Runnable {

                        // UI処理
                        runOnUiThread {

                            // 引継ぎコード上書き処理（XMLのID指定）
                            val issueText = findViewById<TextView>(R.id.issueText)

                            // 引継ぎコード設定処理
                            issueText.text = getCode.code

                        }

                    }).start()

                }

            }

        }

        // 戻るボタン（XMLのID指定）
        val backButton = findViewById<ImageButton>(R.id.returnButton)

        // タップ時処理（匿名関数）
        backButton.setOnClickListener {

            // 画面移動処理
            val intent = Intent(this, MenuActivity::class.java)
            // CLEAR_TOP together with finish() makes back go to MenuActivity without this screen
            // remaining underneath it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)

            // アクティビティ終了処理
            finish()

        }

    }

}
