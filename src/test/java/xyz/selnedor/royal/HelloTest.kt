/*
 * Drives HelloActivity through its terms and privacy buttons, which open ExplanationActivity with
 * a header title and page content. It also drives the register button, which a dialog blocks until
 * the agreement box is checked.
 */
package xyz.selnedor.royal

import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Terms and privacy, and the agreement that register and inherit need. */
class HelloTest : AppTest() {

    @Test
    fun termsAndPrivacyShowTheirPages() {
        val hello = launch(HelloActivity::class.java)
        hello.findViewById<ImageButton>(R.id.ruleButton).performClick()
        val terms = next(hello, ExplanationActivity::class.java)
        // The terms page is asked for with id -2.
        assertEquals("-2", terms.intent.getStringExtra("id"))
        assertEquals("利用規約", terms.findViewById<TextView>(R.id.headerTitleText).text.toString())
        // Non-empty data handed to loadDataWithBaseURL shows that the page content reached the
        // WebView.
        assertTrue(shadowOf(terms.findViewById<WebView>(R.id.explanationWeb)).lastLoadDataWithBaseURL.data.isNotEmpty())

        hello.findViewById<ImageButton>(R.id.policyButton).performClick()
        val policy = next(hello, ExplanationActivity::class.java)
        assertEquals("プライバシーポリシー", policy.findViewById<TextView>(R.id.headerTitleText).text.toString())
    }

    @Test
    fun registerNeedsTheAgreement() {
        val hello = launch(HelloActivity::class.java)
        hello.findViewById<ImageButton>(R.id.registerButton).performClick()
        assertEquals("利用規約、プライバシーポリシーへの同意が必要です。", dialogMessage())
        tapDialog()

        // The same register button only moves on to RegisterActivity after the dialog is dismissed
        // and the box is checked.
        hello.findViewById<CheckBox>(R.id.agreementCheck).performClick()
        hello.findViewById<ImageButton>(R.id.registerButton).performClick()
        next(hello, RegisterActivity::class.java)
    }
}
