/*
 * Shows one item's subject and HTML body. It reads a base URL from shared preferences and posts
 * the member ship value plus the intent's "id" and "kind" to a detail endpoint. The JSON reply is
 * parsed into GetView and fills a TextView and a WebView. A progress dialog stays up until the
 * response arrives, failure opens FailureActivity, and the return button goes to NewsActivity.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import org.jetbrains.anko.indeterminateProgressDialog
import java.nio.charset.Charset

class DetailActivity : AppCompatActivity() {

    // データクラスの設定
    data class GetView(val subject: String, val content: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // utilの読込
        val util =   getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val member = SetMember(this).selector()

        // プログレスの設定
        val progress: ProgressDialog = indeterminateProgressDialog( "少々お待ちください", "NOW LOADING")
        progress.show()

        // Intentの取得
        val id = intent.getStringExtra("id")!!
        val kind = intent.getStringExtra("kind")!!

        // 変数の設定
        val utilUrl = util.getString("util_url", "") + "/detail/get_view.php"
        val params = hashMapOf("member_ship" to member.memberShip, "id" to id, "kind" to kind)
        val char = Charset.forName("UTF8")

        // 読み取り時の処理
        Fuel.post(utilUrl, params.toList())
                // POSTリクエストの送信と取得
                .responseString(char) { _, response, result ->

                    if (result is Result.Failure) {
                        // The dialog is dismissed before leaving so it is not left showing over a
                        // finishing activity.
                        progress.dismiss()
                        // エラーの処理
                        val intent = Intent(this, FailureActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                    }
                    if (result is Result.Success) {
                        // プログレスバーを閉じる
                        progress.dismiss()

                        // jsonデータを読み込む
                        val mapper = jacksonObjectMapper()
                        // GetView型に変換する
                        val str = mapper.readValue<GetView>(String(response.data, Charsets.UTF_8))
                        val subjectText = findViewById<TextView>(R.id.subjectText)
                        val detailWeb = findViewById<WebView>(R.id.detailWeb)
                        // The worker thread only posts the view updates back through
                        // runOnUiThread, so both views are changed on the main thread.
                        val thread = Thread(Runnable {
                            runOnUiThread {
                                subjectText.text = str.subject
                                // With a null base URL, the content is rendered as an HTML string
                                // decoded as UTF-8.
                                detailWeb.loadDataWithBaseURL(null, str.content, "text/html", "utf-8", null)
                            }
                        })
                        thread.start()

                    }

                }

        // 戻るボタンの処理
        val returnButton: ImageButton = findViewById(R.id.returnButton)
        returnButton.setOnClickListener{
            val intent = Intent(this, NewsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }

    }

}
