/*
 * Tests PartnerActivity, the conversation list opened from Vicinity. Its rows show a partner's
 * name, profile, last message and read mark, and a badge counts unread conversations. One test
 * follows a chat and back to see its row move to the top, read, and the badge drop. Another checks
 * that a recycled row keeps its own icon. The last sets the page size to 1 to see that paging
 * stops after the first short page.
 */
package xyz.selnedor.royal

import android.view.View
import android.widget.ImageButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Test

/** The conversation list, its read marks and paging. */
class PartnerTest : AppTest() {

    private fun rows(partner: PartnerActivity): List<View> {
        val list = partner.findViewById<ListView>(R.id.partnerList)
        // Each row is built fresh from the adapter, with no view to reuse.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun conversationShowsWithReadMarkAndOpensTheChat() {
        signIn("seedMale1")
        val vicinity = launch(VicinityActivity::class.java)
        vicinity.findViewById<ImageButton>(R.id.partnerButton).performClick()
        val partner = next(vicinity, PartnerActivity::class.java)
        assertEquals(listOf("はるか", "さくら"), rows(partner).map { text(it, R.id.partnerNameText) })
        assertEquals("[未読]", text(rows(partner)[1], R.id.partnerReadText))
        assertEquals("2", partner.findViewById<TextView>(R.id.exchangeUnreadText).text.toString())

        val list = partner.findViewById<ListView>(R.id.partnerList)
        // Tapping row 1 opens the chat with member 201.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        val chat = next(partner, ExchangeActivity::class.java)
        assertEquals("201", chat.intent.getStringExtra("id"))
        chat.findViewById<EditText>(R.id.messageEdit).setText("また話しましょう")
        chat.findViewById<ImageButton>(R.id.sendButton).performClick()
        assertEquals("メッセージを送信しました。", dialogMessage())
        tapDialog()
        chat.findViewById<ImageButton>(R.id.returnButton).performClick()

        val after = next(chat, PartnerActivity::class.java)
        val top = rows(after)[0]
        // After sending, this conversation moves to the top with the new message as its last one.
        assertEquals("さくら", text(top, R.id.partnerNameText))
        assertEquals("20代前半 東京 新宿区", text(top, R.id.partnerProfileText))
        assertEquals("また話しましょう", text(top, R.id.partnerMessageText))
        assertEquals("[既読]", text(top, R.id.partnerReadText))
        val grey = ContextCompat.getColor(after, R.color.color_979797)
        assertEquals(grey, top.findViewById<TextView>(R.id.partnerReadText).currentTextColor)
        // A read row shows its mark and message in color_979797.
        assertEquals(grey, top.findViewById<TextView>(R.id.partnerMessageText).currentTextColor)
        assertEquals("[未読]", text(rows(after)[1], R.id.partnerReadText))
        // Reading this conversation leaves the other row unread and drops the badge from 2 to 1.
        assertEquals("1", after.findViewById<TextView>(R.id.exchangeUnreadText).text.toString())
    }

    @Test
    fun aRecycledRowShowsItsOwnIconNotThePhotoStillLoadingForTheLastPartner() {
        // The message from 203 adds a conversation whose partner has no photo, so one row must
        // fall back to the ic_woman icon.
        server.store.tx { addMessage(203, 101, "はじめまして", System.currentTimeMillis(), "") } // 203 has no photo
        signIn("seedMale1")
        launch(VicinityActivity::class.java)
        val list = start(PartnerActivity::class.java).findViewById<ListView>(R.id.partnerList)
        val rows = (0 until list.adapter.count).map { (list.adapter.getItem(it) as PartnerActivity.PartnerClass).classData2 }
        // The first row whose classData2 ends in .jpg has a photo, while the row holding "2" there
        // must show ic_woman when it reuses the photo row's view.
        val photo = rows.first { it.endsWith(".jpg") }
        checkRecycledRow(list, rows.indexOf(photo), photo, rows.indexOf("2"), R.drawable.ic_woman)
    }

    /**
     * Runs the shared banner check against the conversation list request.
     */
    @Test
    fun bannerGoesBackAfterTheLastRowSentAndStopsWithTheScreen() = checkBanner(PartnerActivity::class.java, "/partner/get_list.php")

    @Test
    fun onlyAFullPageLetsTheNextPageLoad() {
        server.store.tx { settings["partner_page_max"] = "1" }
        signIn("seedMale1")
        launch(VicinityActivity::class.java)
        val partner = start(PartnerActivity::class.java)
        val list = partner.findViewById<ListView>(R.id.partnerList)
        // Scrolling to the last row is what asks for the next page.
        list.setSelection(list.count - 1)
        settle()
        // Pages 1 and 2 (1 row + 52 fixed rows each) were full, so reaching the end brought the next.
        assertEquals(listOf("はるか", "さくら"), rows(partner).map { text(it, R.id.partnerNameText) })

        // Page 3 came back short (52 rows), which ends the paging: reaching the end again fetches
        // nothing, so a message arriving meanwhile reaches neither the list nor its badge.
        server.store.tx { addMessage(203, 101, "はじめまして", System.currentTimeMillis(), "") }
        // Going back to the top and down again reaches the end a second time.
        list.setSelection(0)
        list.setSelection(list.count - 1)
        settle()
        // The list and the badge keep their old values, since no page is fetched.
        assertEquals(2, list.adapter.count)
        assertEquals("2", partner.findViewById<TextView>(R.id.exchangeUnreadText).text.toString())
    }
}
