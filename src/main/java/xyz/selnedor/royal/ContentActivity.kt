/*
 * Shows HTML saved under the content_html key of the private util_setting preferences in a
 * WebView, loaded with no base URL.
 */
package xyz.selnedor.royal

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class ContentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_content)

        val preferences = getSharedPreferences("util_setting", MODE_PRIVATE)

        val webView = findViewById<WebView>(R.id.contentWeb)
        // A missing key gives an empty string, so the page is blank.
        webView.loadDataWithBaseURL(null, preferences.getString("content_html", "")!!, "text/html", "utf-8", null)
    }
}
