/*
 * Checks where MainActivity sends each kind of member on start, and the single-row member table
 * that SetMember keeps. memberRows counts member_data rows directly, so tests can show the table
 * never holds more than one row. Start cases cover a fresh install, a seeded active member and a
 * left member, a content_view setting that shows HTML, and a closed proxy port that makes the
 * first request fail.
 */
package xyz.selnedor.royal

import android.content.Intent
import android.webkit.WebView
import android.widget.ImageButton
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start and routing, connection failure, and the member row they keep. */
class StartTest : AppTest() {

    private fun memberRows(): Int {
        val db = SetMember(RuntimeEnvironment.getApplication()).readableDatabase
        // use closes the cursor once it has been counted.
        return db.rawQuery("SELECT * FROM member_data", null).use { it.count }
    }

    @Test
    fun freshInstallGetsKeyAndGoesToHello() {
        val main = start(MainActivity::class.java)
        next(main, HelloActivity::class.java)
        val row = SetMember(main).selector()
        assertEquals(1, memberRows())
        // A fresh install's row holds memberView "1", and its key exists on the backend in state
        // none.
        assertEquals("1", row.memberView)
        assertEquals("none", server.store.member(row.memberShip)!!.state)
    }

    @Test
    fun activeMemberGoesToVicinityAndLeftMemberToResume() {
        // A local row with seedMale1 and "1" is enough to start as that member; the start then
        // sets memberView to "2" without adding a row.
        SetMember(RuntimeEnvironment.getApplication()).register(SetData("seedMale1", "1"))
        next(start(MainActivity::class.java), VicinityActivity::class.java)
        assertEquals("2", SetMember(RuntimeEnvironment.getApplication()).selector().memberView)
        assertEquals(1, memberRows())

        // The row is cleared before signing in as the left member, so MainActivity reads that
        // member's key.
        SetMember(RuntimeEnvironment.getApplication()).deleter()
        signIn("seedFemaleLeft")
        next(start(MainActivity::class.java), ResumeActivity::class.java)
    }

    @Test
    fun otherContentViewShowsContentHtml() {
        server.store.tx { settings["content_view"] = "2"; settings["content_html"] = "<p>メンテナンス中</p>" }
        val content = next(start(MainActivity::class.java), ContentActivity::class.java)
        val web = content.findViewById<WebView>(R.id.contentWeb)
        assertEquals("<p>メンテナンス中</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun failedRequestOpensFailureWhoseButtonRestarts() {
        val closedPort = ServerSocket(0).use { it.localPort }
        // Pointing the HTTP proxy at a port just freed by the closed socket makes every request
        // fail to connect.
        System.setProperty("http.proxyPort", closedPort.toString())
        val failure = next(start(MainActivity::class.java), FailureActivity::class.java)
        failure.findViewById<ImageButton>(R.id.connectionButton).performClick()
        val restart = shadowOf(failure).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart must clear the task above MainActivity, and the failure screen must finish
        // itself.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(failure.isFinishing)
    }

    @Test
    fun memberStoreKeepsOneRow() {
        val store = SetMember(RuntimeEnvironment.getApplication())
        // An empty table reads back as empty strings, not null.
        assertEquals("", store.selector().memberShip)
        assertEquals("", store.selector().memberView)
        store.register(SetData("k1", "1"))
        store.deleter()
        // A register after deleter replaces the row instead of adding a second one.
        store.register(SetData("k1", "2"))
        assertEquals(1, memberRows())
        assertEquals("k1", store.selector().memberShip)
        assertEquals("2", store.selector().memberView)
        store.deleter()
        assertEquals(0, memberRows())
    }
}
