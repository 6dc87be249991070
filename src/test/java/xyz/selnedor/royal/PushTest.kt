/*
 * Feeds data maps straight into the app's messaging service and reads back what Robolectric's
 * shadow NotificationManager recorded. receive creates SetMessagingEvent, calls onMessageReceived,
 * and compares the notification list with a snapshot taken just before. Because of that comparison
 * a test can call it several times and still get only the notification that call added. The tap
 * intent is taken from that notification's content PendingIntent. The tests check which activity
 * each flg value opens and which extras come with it.
 */
package xyz.selnedor.royal

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push's data message becomes a notification whose tap opens the chat, the news or the start. */
class PushTest : AppTest() {

    /**
     * A getter, not a stored list, so every access asks the shadow again; receive relies on this
     * to compare before and after.
     */
    private val notifications
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Hands [data] to the app's messaging service, as the push service does; returns the tap's intent. */
    private fun receive(data: Map<String, String>): Intent? {
        val before = notifications
        Robolectric.buildService(SetMessagingEvent::class.java).create().get().onMessageReceived(RemoteMessage(data))
        // List minus set keeps only notifications that were absent before; singleOrNull then gives
        // null when none or several were added, which the empty-data case expects.
        val added = notifications - before.toSet()
        return added.singleOrNull()?.let { shadowOf(it.contentIntent).savedIntent }
    }

    @Test
    fun chatMessageNotifiesAndItsTapOpensTheChat() {
        // flg "1" is the chat case; the !! fails the test if no single notification was added.
        val tap = receive(mapOf("content" to "さくらさんからメッセージが届きました", "flg" to "1", "id" to "201", "kind" to ""))!!
        val shown = notifications.single()
        assertEquals("さくらさんからメッセージが届きました", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(ExchangeActivity::class.java.name, tap.component!!.className)
        assertEquals("201", tap.getStringExtra("id"))
    }

    @Test
    fun newsOpensDetailOtherFlagsOpenStartAndNoDataMakesNoNotification() {
        val news = receive(mapOf("content" to "お知らせ", "flg" to "2", "id" to "3", "kind" to "2"))!!
        assertEquals(DetailActivity::class.java.name, news.component!!.className)
        assertEquals(listOf("3", "2"), listOf(news.getStringExtra("id"), news.getStringExtra("kind")))

        // A flg outside "1" and "2", here "9", is expected to fall back to MainActivity.
        val other = receive(mapOf("content" to "こんにちは", "flg" to "9", "id" to "5", "kind" to ""))!!
        assertEquals(MainActivity::class.java.name, other.component!!.className)

        assertNull(receive(emptyMap()))
    }
}
