/*
 * Loads a page chosen by the server into a WebView for one item, whose id comes from the launching
 * intent's "id" extra. It builds a random 20-character pass, posts it with the membership value
 * and id, and reads a JSON reply with a content field. The page URL is then built from the
 * util_view base, that content and the same pass, so the request and the page load carry matching
 * values. A network failure opens FailureActivity, and the back button goes to BuyActivity.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import org.jetbrains.anko.indeterminateProgressDialog
import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.HashMap

class OverviewActivity : AppCompatActivity() {

    data class GetView (
        val content: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overview)

        val utilSettings:SharedPreferences = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val setMember = SetMember(this@OverviewActivity).selector()
        val nowLoad = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        nowLoad.show()

        /**
         * The !! throws if the extra is missing, so callers must always start this activity with
         * an "id" string.
         */
        val postId = intent.getStringExtra("id")!!
        // random 20-character pass sent with the request and appended to the view URL
        var pass = ""
        var source = "abcdefghijklmnopqrstuvwxyz1234567890"
        /**
         * Each pass picks one of the 36 characters in source, so index 0 adds 'a' and index 35
         * adds '0', until 20 characters are collected.
         */
        while(pass.length < 20) {
            val rand = SecureRandom().nextInt(source.length)
            pass += source[rand]
        }

        val url = utilSettings.getString("util_url", "")+"/overview/get_view.php"
        val body = HashMap<String, String?>()
        body["member_ship"] = setMember.memberShip
        body["id"] = postId
        body["pass"] = pass
        Fuel.post(url, body.toList()).responseString(Charset.forName("UTF8")){_, response, result->
            when(result) {
                is Result.Failure -> {
                    nowLoad.dismiss()
                    val intent = Intent(this, FailureActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                }
                is Result.Success -> {
                    nowLoad.dismiss()

                    // Jackson throws here if the body is not JSON with a content field.
                    val data = jacksonObjectMapper().readValue<GetView>(String(response.data))
                    Thread{runOnUiThread{
                        // For example, content "p.html" gives "<util_view
                        // base>/p.html?member_ship=<member>&pass=<pass>".
                        val url = utilSettings.getString("util_view", "")+"/"+data.content+"?member_ship="+setMember.memberShip+"&pass="+pass
                        val overviewWeb = findViewById<WebView>(R.id.overviewWeb)
                        val webSettings = overviewWeb.getSettings()
                        // JavaScript is switched on before loadUrl so the page's scripts run on
                        // its first load.
                        webSettings.setJavaScriptEnabled(true)
                        findViewById<WebView>(R.id.overviewWeb).loadUrl(url)
                    }}.start()
                }
            }
        }

        /**
         * The request above runs asynchronously, so this listener is set before any reply arrives
         * and works while the page is still loading.
         */
        val backButton = findViewById<ImageButton>(R.id.returnButton)
        backButton.setOnClickListener {
            val back = Intent(this@OverviewActivity, BuyActivity::class.java)
            back.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(back)
            finish()
        }
    }
}
