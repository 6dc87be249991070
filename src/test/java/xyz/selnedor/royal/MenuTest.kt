/*
 * Covers MenuActivity, opened from Vicinity's menu button, and each screen its list opens: likes,
 * notification reception, customer messages, the inheriting code, help topics and leaving. Entries
 * are tapped by position through performItemClick, so the tests rely on the order the server
 * sends. Each test checks both what the screen shows and what the server store ends up holding.
 * Some tests hold a reply or swap it for an error page to reach the states in between. The last
 * tests drive the banner with the main looper's clock.
 */
package xyz.selnedor.royal

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import backend.LEAVE
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The menu and the screens it opens: likes, notifications, support, code, help, leave. */
class MenuTest : AppTest() {

    /** Opens the menu the way the app does: Vicinity's menu button. */
    private fun menu(): MenuActivity {
        signIn("seedMale1")
        val vicinity = launch(VicinityActivity::class.java)
        vicinity.findViewById<ImageButton>(R.id.menuButton).performClick()
        return next(vicinity, MenuActivity::class.java)
    }

    /**
     * The row view comes from getView with no view to reuse, and the id passed is 0.
     */
    private fun tap(list: ListView, i: Int) = list.performItemClick(list.adapter.getView(i, null, list), i, 0)

    /**
     * Reads one TextView from each freshly built row, in list order.
     */
    private fun rowTexts(list: ListView, id: Int) =
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(id).text.toString() }

    /** Taps menu entry [i] and returns the screen it opens. */
    private fun <T : Activity> open(menu: MenuActivity, i: Int, cls: Class<T>): T {
        tap(menu.findViewById(R.id.menuList), i)
        return next(menu, cls)
    }

    @Test
    fun menuListsServerEntriesAndEachOpensItsScreen() {
        val menu = menu()
        val list = menu.findViewById<ListView>(R.id.menuList)
        assertEquals(listOf("お気に入り", "通知設定", "お問合せ", "引継ぎコード", "ヘルプ", "退会"), rowTexts(list, R.id.subjectText))
        // Entries are opened one by one from the same menu, and position i must open the i-th
        // class here.
        listOf(
            LikeActivity::class.java, ReceptionActivity::class.java, CustomerActivity::class.java,
            IssueActivity::class.java, HelpActivity::class.java, LeaveActivity::class.java,
        ).forEachIndexed { i, cls -> open(menu, i, cls) }
    }

    @Test
    fun likeListShowsLikedMembersAndOpensTheirProfile() {
        server.store.tx { likes += 101 to 103 } // liked after 201, so listed first; no photo → man icon
        val like = open(menu(), 0, LikeActivity::class.java)
        val list = like.findViewById<ListView>(R.id.likeList)
        assertEquals(listOf("ひろし", "さくら"), rowTexts(list, R.id.partnerNameText))
        assertEquals("20代前半 東京 新宿区", rowTexts(list, R.id.partnerProfileText)[1])
        val icon = list.adapter.getView(0, null, list).findViewById<CircleImageView>(R.id.partnerProfileImage)
        assertEquals(R.drawable.ic_man, shadowOf(icon.drawable).createdFromResId)

        // Tapping row 1 opens ProfileActivity for member 201.
        tap(list, 1)
        val profile = next(like, ProfileActivity::class.java)
        assertEquals("201", profile.intent.getStringExtra("id"))

        // Row 1's classData2 holds its photo path, which goes to checkRecycledRow together with
        // row 0 and ic_man, the icon row 0 must keep.
        val photo = (list.adapter.getItem(1) as LikeActivity.LikeClass).classData2
        checkRecycledRow(list, 1, photo, 0, R.drawable.ic_man)
    }

    @Test
    fun receptionShowsStoredSettingAndSavesAChange() {
        val reception = open(menu(), 1, ReceptionActivity::class.java)
        val spinner = reception.findViewById<Spinner>(R.id.receptionSpinner)
        assertEquals("受け取る", spinner.selectedItem)

        // Selecting position 0 and updating stores code 1, and reopening with code 1 selects the
        // position-0 label again, so the mapping holds both ways.
        spinner.setSelection(0)
        reception.findViewById<ImageButton>(R.id.updateButton).performClick()
        assertEquals("変更しました。", dialogMessage())
        assertEquals("1", server.store.member("seedMale1")!!.reception)
        val again = start(ReceptionActivity::class.java)
        assertEquals("受け取らない", again.findViewById<Spinner>(R.id.receptionSpinner).selectedItem)
    }

    @Test
    fun receptionWithAnUnknownCodeShowsTheFirstChoiceAndUpdateWaitsForIt() {
        server.store.tx { member("seedMale1")!!.reception = "" }
        val menu = menu()
        // The reply to get_reception.php is kept back until countDown, so the screen starts with
        // no setting yet.
        val reply = hold("/reception/get_reception.php")
        tap(menu.findViewById(R.id.menuList), 1)
        // The screen is built straight from the intent the menu started, while its setting reply
        // is still held.
        val reception = Robolectric.buildActivity(ReceptionActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        ShadowDialog.getLatestDialog().cancel() // back closes the loading dialog; the setting has not come yet
        // An update pressed before the setting arrives must send nothing: once the reply is let
        // through, the spinner rests on position 0 and the stored code stays empty.
        reception.findViewById<ImageButton>(R.id.updateButton).performClick()
        reply.countDown()
        settle()
        assertEquals(0, reception.findViewById<Spinner>(R.id.receptionSpinner).selectedItemPosition)
        assertEquals("", server.store.member("seedMale1")!!.reception)

        // Now the update request itself gets an error page, which the screen reports as not
        // changed.
        errorPage("/reception/exe_update.php")
        reception.findViewById<ImageButton>(R.id.updateButton).performClick()
        assertEquals("変更出来ませんでした。", dialogMessage())
    }

    @Test
    fun customerRefusesEmptyMessageAndSendsWithAndWithoutImage() {
        val customer = open(menu(), 2, CustomerActivity::class.java)
        val page = shadowOf(customer.findViewById<WebView>(R.id.customerWeb)).lastLoadDataWithBaseURL.data
        // The WebView shows exactly the customer_html setting.
        assertEquals(server.store.setting("customer_html"), page)
        val message = customer.findViewById<EditText>(R.id.messageEdit)
        val send = customer.findViewById<ImageButton>(R.id.sendButton)

        send.performClick()
        assertEquals("お問合せ内容を入力してください。", dialogMessage())
        tapDialog()
        // An empty message is refused before any request, so the store still holds no customer
        // messages.
        assertEquals(0, server.store.tx { customerMessages.size })

        message.setText("ログインできません")
        send.performClick()
        assertEquals("お問合せを送信しました。", dialogMessage())
        tapDialog()
        // A sent message clears the text field.
        assertEquals("", message.text.toString())

        val attach = customer.findViewById<Button>(R.id.attachedButton)
        attach.performClick()
        val picker = shadowOf(customer).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("image/*", picker.type)
        val file = File(customer.cacheDir, "photo.jpg")
        // Writes a 40 by 30 red JPEG to the cache dir, and its file Uri is returned as the
        // picker's result.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(customer).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Attaching switches the button to the b_attached_a text, and sending resets it to
        // b_attached_n.
        assertEquals(customer.getString(R.string.b_attached_a), attach.text.toString())
        message.setText("画像を送ります")
        send.performClick()
        assertEquals("お問合せを送信しました。", dialogMessage())
        tapDialog()
        assertEquals(customer.getString(R.string.b_attached_n), attach.text.toString())

        val sent = server.store.tx { customerMessages.toList() }
        assertEquals(listOf("ログインできません", "画像を送ります"), sent.map { it.message })
        assertEquals("", sent[0].attached)
        // The first message has no attachment, and the second's stored image keeps the 40 by 30
        // size written above.
        assertEquals(40 to 30, server.store.imageSize(server.store.image(sent[1].attached)!!))
    }

    @Test
    fun issueShowsTheMembersInheritingCode() {
        val issue = open(menu(), 3, IssueActivity::class.java)
        val code = server.store.member("seedMale1")!!.inheritCode
        assertNotNull(code)
        // The screen shows exactly the inheritCode stored for seedMale1.
        assertEquals(code, issue.findViewById<TextView>(R.id.issueText).text.toString())
    }

    @Test
    fun helpListsTopicsAndATopicOpensItsPage() {
        val help = open(menu(), 4, HelpActivity::class.java)
        val list = help.findViewById<ListView>(R.id.helpList)
        assertEquals(listOf("ポイントについて", "制限解除について", "機種変更について"), rowTexts(list, R.id.subjectText))
        tap(list, 1)
        val page = next(help, ExplanationActivity::class.java)
        // Topic row 1 opens ExplanationActivity with id 2, titled with that topic's subject.
        assertEquals("2", page.intent.getStringExtra("id"))
        assertEquals("制限解除について", page.findViewById<TextView>(R.id.headerTitleText).text.toString())
        val content = shadowOf(page.findViewById<WebView>(R.id.explanationWeb)).lastLoadDataWithBaseURL.data
        assertTrue(content.contains("制限解除をするとお相手とのやり取りが期間中無料になります。"))
    }

    @Test
    fun leaveCancelsToMenuOrAsksThenEndsTheAppAndNextStartResumes() {
        val menu = menu()
        val leave = open(menu, 5, LeaveActivity::class.java)
        leave.findViewById<ImageButton>(R.id.cancelButton).performClick()
        next(leave, MenuActivity::class.java)
        // Cancel goes back to MenuActivity and finishes the leave screen, so the same menu can
        // open it again.
        assertTrue(leave.isFinishing)

        val again = open(menu, 5, LeaveActivity::class.java)
        again.findViewById<ImageButton>(R.id.leaveButton).performClick()
        assertEquals("退会申請をしてもよろしいですか？", dialogMessage())
        // The server state changes only when the confirm button is tapped, and after that tap it
        // is LEAVE.
        assertEquals("active", server.store.member("seedMale1")!!.state)
        tapDialog()
        assertEquals("ご利用いただき、ありがとうございました。", dialogMessage())
        assertEquals(LEAVE, server.store.member("seedMale1")!!.state)
        tapDialog()
        val vicinity = next(again, VicinityActivity::class.java)
        assertTrue(again.isFinishing)
        // After the closing dialog both the leave screen and the Vicinity it opens are finishing,
        // and a later start through ResumeActivity launches normally.
        assertTrue(vicinity.isFinishing)

        launch(ResumeActivity::class.java)
    }

    @Test
    fun leaveAnsweredWithAnErrorPageSaysItFailed() {
        val leave = open(menu(), 5, LeaveActivity::class.java)
        // The leave request gets an error page: the first tap confirms, and the failure dialog
        // follows.
        errorPage("/leave/exe_leave.php")
        leave.findViewById<ImageButton>(R.id.leaveButton).performClick()
        tapDialog()
        assertEquals("申請出来ませんでした。", dialogMessage())
    }

    /**
     * Runs the shared banner check against the menu's list request.
     */
    @Test
    fun bannerGoesBackAfterTheLastRowSentAndStopsWithTheScreen() = checkBanner(MenuActivity::class.java, "/menu/get_list.php")

    @Test
    fun bannerRotationWrapsAtTheFirstEmptySlot() {
        // The seed has banner1 and banner2 in slots 0..1 and "" from slot 2 on. Banners are off
        // while Vicinity starts, so that only the menu rotates; the menu gets them every 3 seconds.
        server.store.tx { settings["banner_switch"] = "1" }
        logPicasso()
        signIn("seedMale1")
        val vicinity = launch(VicinityActivity::class.java)
        server.store.tx { settings["banner_switch"] = "2"; settings["banner_seconds"] = "3" }
        vicinity.findViewById<ImageButton>(R.id.menuButton).performClick()
        val menu = next(vicinity, MenuActivity::class.java)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.bannerLayout).visibility)
        // Only the first banner loads as the menu opens.
        assertEquals(listOf("banner/banner1.png"), bannersLoaded())

        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2))
        // Two seconds in, the 3-second interval has not passed, so there is no second load yet.
        assertEquals(1, bannersLoaded().size)
        looper.idleFor(Duration.ofMillis(1500))
        // At 3.5 seconds banner2 has loaded, and the banner button then opens the campaign page.
        assertEquals("banner/banner2.png", bannersLoaded().last())
        menu.findViewById<ImageButton>(R.id.bannerButton).performClick()
        assertEquals(Uri.parse("https://example.com/campaign"), shadowOf(menu).nextStartedActivity.data)

        looper.idleFor(Duration.ofSeconds(3))
        // Another 3 seconds makes 6.5: slot 2 is empty, so the rotation wraps back to banner1
        // instead of loading an empty path.
        assertEquals(listOf("banner/banner1.png", "banner/banner2.png", "banner/banner1.png"), bannersLoaded())
    }
}
