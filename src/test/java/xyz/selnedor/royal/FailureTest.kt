/*
 * Checks that screens whose start sends a request give up to FailureActivity when that request
 * cannot be answered properly. Each test signs in and launches Vicinity first, while requests
 * still work. It then breaks the network in one of two ways: a proxy port with nothing listening,
 * or an error page in place of the data. failsOver starts one screen with its extras and returns
 * its short name unless it both started FailureActivity and finished. The collected list therefore
 * names every screen that misbehaved.
 */
package xyz.selnedor.royal

import android.app.Activity
import android.content.Intent
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 5: every screen whose start makes a request goes to FailureActivity when it fails. */
class FailureTest : AppTest() {

    /** Starts [cls] with [extras] as the app would; the screen's short name unless it went to FailureActivity and finished. */
    private fun <T : Activity> failsOver(cls: Class<T>, vararg extras: Pair<String, String>): String? {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).apply { extras.forEach { putExtra(it.first, it.second) } }
        val screen = start(cls, intent)
        val next = shadowOf(screen).nextStartedActivity?.component?.className
        // A screen passes only when both hold; for example, one that opens FailureActivity but
        // stays open returns its name and lands in the failing list.
        return cls.simpleName.takeIf { next != FailureActivity::class.java.name || !screen.isFinishing }
    }

    @Test
    fun everyScreenThatRequestsOnStartOpensFailureWhenTheRequestFails() {
        signIn("seedMale1")
        launch(VicinityActivity::class.java)
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens on that
        // port and requests sent through the proxy are refused.
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())

        // Nine empty search fields plus sort 1 make up the extras ResultActivity is started with.
        val search = arrayOf("name", "gender", "age", "pref", "expan1", "expan2", "expan3", "expan4", "expan5")
            .map { it to "" }.toTypedArray() + ("sort" to "1")
        val wrong = listOfNotNull(
            failsOver(ExplanationActivity::class.java, "id" to "-2"),
            failsOver(RegisterActivity::class.java),
            failsOver(VicinityActivity::class.java),
            failsOver(ProfileActivity::class.java, "id" to "201"),
            failsOver(LimitActivity::class.java, "id" to "201"),
            failsOver(ExchangeActivity::class.java, "id" to "201"),
            failsOver(AttachedActivity::class.java, "id" to "3"),
            failsOver(PartnerActivity::class.java),
            failsOver(ConditionsActivity::class.java),
            failsOver(ResultActivity::class.java, *search),
            failsOver(EditActivity::class.java),
            failsOver(NewsActivity::class.java),
            failsOver(DetailActivity::class.java, "id" to "1", "kind" to "1"),
            failsOver(BuyActivity::class.java),
            failsOver(OverviewActivity::class.java, "id" to "1"),
            failsOver(MenuActivity::class.java),
            failsOver(LikeActivity::class.java),
            failsOver(ReceptionActivity::class.java),
            failsOver(CustomerActivity::class.java),
            failsOver(IssueActivity::class.java),
            failsOver(HelpActivity::class.java),
        )
        // Comparing against an empty list reports every failing screen at once instead of stopping
        // at the first.
        assertEquals(emptyList<String>(), wrong)
    }

    @Test
    fun aScreenAnsweredWithAnErrorPageInsteadOfItsDataOpensFailure() {
        signIn("seedMale1")
        launch(VicinityActivity::class.java)
        errorPage(".php")
        val wrong = listOfNotNull(
            failsOver(RegisterActivity::class.java),
            failsOver(ReceptionActivity::class.java),
            failsOver(IssueActivity::class.java),
        )
        assertEquals(emptyList<String>(), wrong)
    }
}
