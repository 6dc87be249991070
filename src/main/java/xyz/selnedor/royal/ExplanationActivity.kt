/*
 * Fetches one titled HTML page from the server and shows it. onCreate builds the URL from the
 * "util_setting" preferences and posts the caller's "id" extra with the membership from SetMember,
 * keeping a progress dialog up until the reply arrives. On failure it opens FailureActivity and
 * closes itself. On success it parses the JSON into GetView, puts the title in the header and
 * loads the content into the WebView. The back button only finishes.
 */
package xyz.selnedor.royal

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
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

class ExplanationActivity : AppCompatActivity() {

    /**
     * Shape of the JSON reply. Jackson maps the "title" and "content" keys onto these non-null
     * fields by name, so a reply missing either key throws while parsing.
     */
    data class GetView(
        val title : String,
        val content : String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explanation)

        /**
         * "util_url" holds the server base. If it is not saved, the request goes to
         * "/explanation/get_view.php" with nothing in front of it.
         */
        val utilSetting = getSharedPreferences("util_setting", MODE_PRIVATE)
        val setMember = SetMember(this)
        val member = setMember.selector()

        //通信中ダイアログ
        val progress = indeterminateProgressDialog("少々お待ちください","NOW LOADING")
        /**
         * Shown before the request starts; each branch of the callback dismisses it.
         */
        progress.show()

        //各場所からのid取得
        val id = intent.getStringExtra("id")!!

        //通信
        val url: String = utilSetting.getString("util_url", "") + "/explanation/get_view.php"
        /**
         * Sent as POST form fields. The id is whatever the caller put in the extra, e.g. "-2" from
         * the terms button in HelloActivity.
         */
        val paramMap = hashMapOf(
            "member_ship" to member.memberShip,
            "id" to id
        )

        Fuel.post(url, paramMap.toList()).responseString(Charset.forName("UTF8")) { _, response, result ->
            when (result) {
                //通信失敗の場合
                is Result.Failure -> {
                    progress.dismiss()
                    val intent = Intent(this, FailureActivity ::class.java)
                    // Clears the activities above any existing FailureActivity, and finish()
                    // removes this empty page so it cannot be returned to.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent. FLAG_ACTIVITY_NEW_TASK )
                    startActivity(intent)
                    finish()
                }
                is Result.Success -> {
                    progress.dismiss()

                    //取得データをjson変換
                    val mapper = jacksonObjectMapper()
                    // The target type is inferred from the declared GetView; a malformed body
                    // throws here.
                    val explanation: GetView = mapper.readValue(String(response.data))

                    // The thread only posts the view updates, and runOnUiThread runs them on the
                    // main thread where views may be touched.
                    Thread {
                        runOnUiThread {
                            //画面に表示
                            val headerTitleText = findViewById<TextView>(R.id.headerTitleText)
                            headerTitleText.text = explanation.title
                            val web: WebView = findViewById(R.id.explanationWeb)
                            // The content is rendered as HTML with no base URL, so it has nothing
                            // to resolve relative links against.
                            web.loadDataWithBaseURL(null,explanation.content,"text/html", "utf-8", null)
                        }
                    }.start()
                }
            }
        }

        //もどる
        val returnButton: ImageButton = findViewById(R.id.returnButton)
        returnButton.setOnClickListener{
            finish()
        }
    }
}
