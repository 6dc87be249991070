/*
 * Tests chat on the exchange screen. chatWith signs in, runs the launch path and then starts
 * ExchangeActivity for a partner id. The message list is read by building each adapter row. Sends
 * are checked through their dialog text, the server's message list and the sender's points.
 * Attachments go through the document picker, and viewing one is tested on AttachedActivity.
 */
package xyz.selnedor.royal

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Chat with its sending checks and attachments, and viewing an attachment. */
class ExchangeTest : AppTest() {

    private fun chatWith(key: String, partner: String): ExchangeActivity {
        signIn(key)
        launch(VicinityActivity::class.java)
        // The launch runs first, so the sign-in state is in place before the chat starts with the
        // partner id as its "id" extra.
        return start(ExchangeActivity::class.java, Intent().putExtra("id", partner))
    }

    private fun rows(chat: ExchangeActivity): List<View> {
        val list = chat.findViewById<ListView>(R.id.exchangeList)
        // Each row is built with no convertView, so rows that are off screen are returned as well.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun send(chat: ExchangeActivity, message: String): String? {
        chat.findViewById<EditText>(R.id.messageEdit).setText(message)
        chat.findViewById<ImageButton>(R.id.sendButton).performClick()
        return dialogMessage()
    }

    private fun lastMessage() = server.store.tx { messages.last() }

    @Test
    fun sentMessageShowsInTheThreadAfterTheChecks() {
        val chat = chatWith("seedMale1", "201")
        val before = rows(chat)
        // The thread shows three of the four stored messages; the fourth belongs elsewhere.
        assertEquals(3, before.size)
        assertEquals("さくら", text(before[0], R.id.partnerNameText))
        assertEquals("こんにちは！", text(before[0], R.id.partnerMessageText))
        assertEquals("はじめまして。\nよろしくお願いします。", text(before[1], R.id.selfMessageText))

        assertEquals("メッセージを入力してください。", send(chat, ""))
        tapDialog()
        // 201 characters is over the limit. Neither rejected send adds a message, so the store
        // still holds 4.
        assertEquals("メッセージが長過ぎます。", send(chat, "あ".repeat(201)))
        tapDialog()
        assertEquals(4, server.store.tx { messages.size })

        assertEquals("メッセージを送信しました。", send(chat, "今度お茶しませんか"))
        tapDialog()
        val after = rows(chat)
        assertEquals(4, after.size)
        assertEquals("今度お茶しませんか", text(after[3], R.id.selfMessageText))
        assertEquals("", chat.findViewById<EditText>(R.id.messageEdit).text.toString())
        // The points fall from 500 to 490, so a plain message costs 10.
        assertEquals(490, server.store.member("seedMale1")!!.points)
    }

    @Test
    fun threadScrolledWhileAReloadIsOnItsWayKeepsWorking() {
        // Thirty extra messages make the list long enough to scroll.
        repeat(30) { server.store.addMessage(201, 101, "メッセージ$it", System.currentTimeMillis(), "") }
        val chat = chatWith("seedMale1", "201")
        val list = chat.findViewById<ListView>(R.id.exchangeList)
        // The reload's reply is held while the list scrolls, and released only afterwards.
        val reply = hold("/exchange/get_list.php")
        chat.findViewById<ImageButton>(R.id.reloadButton).performClick()
        list.scrollListBy(list.height)
        reply.countDown()
        settle()
        // 3 seeded + 30 added = 33 rows after the late reply.
        assertEquals(33, list.adapter.count)
    }

    @Test
    fun wordCountFromTheBackendIsTheLongestMessageAllowed() {
        // With word_count 5, six characters are rejected and five are accepted.
        server.store.tx { settings["word_count"] = "5" }
        val chat = chatWith("seedMale1", "201")
        assertEquals("メッセージが長過ぎます。", send(chat, "あいうえおか"))
        tapDialog()
        assertEquals("メッセージを送信しました。", send(chat, "あいうえお"))
        assertEquals("あいうえお", lastMessage().text)
    }

    @Test
    fun sendingWithoutPointsOffersBuy() {
        // seedMale2 lacks the points to send, so the dialog leads to the buy screen.
        val chat = chatWith("seedMale2", "201")
        assertEquals("ポイントが不足しています。", send(chat, "はじめまして"))
        tapDialog()
        next(chat, BuyActivity::class.java)
        // The chat screen finishes once buying opens, and nothing is stored.
        assertTrue(chat.isFinishing)
        assertEquals(4, server.store.tx { messages.size })
    }

    @Test
    fun pickedImageIsSentWithTheMessage() {
        val chat = chatWith("seedMale1", "201")
        val attach = chat.findViewById<ImageButton>(R.id.attachedButton)
        attach.performClick()
        val request = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        val file = File(chat.cacheDir, "photo.jpg")
        file.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        // The attach button switches to its attached image once a picture is chosen.
        assertEquals(R.drawable.r_attached_a, shadowOf(attach.drawable).createdFromResId)

        assertEquals("メッセージを送信しました。", send(chat, "写真です"))
        tapDialog()
        // After the send, the button returns to its unattached image.
        assertEquals(R.drawable.r_attached_n, shadowOf(attach.drawable).createdFromResId)
        val sent = lastMessage()
        assertEquals("写真です", sent.text)
        assertEquals(800 to 600, server.store.imageSize(server.store.image(sent.attached)!!))
        // 500 − 480 = 20 points for a message with an image.
        assertEquals(480, server.store.member("seedMale1")!!.points)
    }

    @Test
    fun partnerRowOpensProfileAndAttachmentShowsWhenPointsAllow() {
        val chat = chatWith("seedMale1", "201")
        val list = chat.findViewById<ListView>(R.id.exchangeList)
        // Row 2 carries an attachment, while row 0 hides its attach button.
        val withImage = list.adapter.getView(2, null, list)
        assertEquals(View.GONE, rows(chat)[0].findViewById<View>(R.id.partnerAttachedButton).visibility)
        withImage.findViewById<View>(R.id.partnerProfileImage).performClick()
        assertEquals("201", next(chat, ProfileActivity::class.java).intent.getStringExtra("id"))

        withImage.findViewById<ImageButton>(R.id.partnerAttachedButton).performClick()
        val viewer = next(chat, AttachedActivity::class.java)
        val message = server.store.tx { messages.first { it.attached.isNotEmpty() } }
        assertEquals(message.id.toString(), viewer.intent.getStringExtra("id"))
        val image = shownBitmap(viewer.findViewById(R.id.partnerAttachedImage))
        // The attachment shows at 240 by 180.
        assertEquals(240 to 180, image.width to image.height)
        // Viewing the attachment also takes 20 points, leaving 480 from the fresh 500.
        assertEquals(480, server.store.member("seedMale1")!!.points)
    }

    @Test
    fun attachmentWithoutPointsOffersBuy() {
        signIn("seedMale2")
        launch(VicinityActivity::class.java)
        // A message from 201 to 102 with an attachment is added, so the viewer has something to
        // show.
        val message = server.store.addMessage(201, 102, "写真です", System.currentTimeMillis(), "attached/seed1.jpg")
        val viewer = start(AttachedActivity::class.java, Intent().putExtra("id", message.id.toString()))
        assertEquals("ポイントが不足しています。", dialogMessage())
        // No image is shown while the points are lacking.
        assertNull(viewer.findViewById<ImageView>(R.id.partnerAttachedImage).drawable)
        tapDialog()
        next(viewer, BuyActivity::class.java)
        assertTrue(viewer.isFinishing)
    }
}
