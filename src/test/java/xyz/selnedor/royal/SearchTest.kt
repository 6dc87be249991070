/*
 * Tests the search form and its result list as seedMale1. search signs in, goes from
 * VicinityActivity to ConditionsActivity, lets the caller set the form, and returns the
 * ResultActivity that the search button starts. names binds every adapter row to read the shown
 * names. Other tests hold the form's item request so search can be pressed before the form has
 * loaded, reuse the shared banner and recycled-row checks, and shrink result_page_max to see
 * paging stop after a short page.
 */
package xyz.selnedor.royal

import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Search conditions and search results, with the result list's paging rule. */
class SearchTest : AppTest() {

    /**
     * Selects by shown label; first throws when no entry matches, which fails the test.
     */
    private fun Spinner.pick(label: String) =
        setSelection((0 until adapter.count).first { adapter.getItem(it) == label })

    /** Opens the search form from Vicinity as seedMale1, lets [fill] set it, and searches. */
    private fun search(fill: ConditionsActivity.() -> Unit = {}): ResultActivity {
        signIn("seedMale1")
        val vicinity = launch(VicinityActivity::class.java)
        vicinity.findViewById<View>(R.id.conditionsButton).performClick()
        val conditions = next(vicinity, ConditionsActivity::class.java)
        conditions.fill()
        conditions.findViewById<View>(R.id.searchButton).performClick()
        return next(conditions, ResultActivity::class.java)
    }

    /**
     * Binds each row with no convertView, so every name comes from a fresh view and not a recycled
     * one.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.partnerNameText).text.toString()
    }

    @Test
    fun criteriaReachResultsWhichListOnlyMatchesAndOpenTheProfile() {
        val result = search {
            findViewById<Spinner>(R.id.genderSpinner).pick("女性")
            findViewById<Spinner>(R.id.ageSpinner).pick("20代後半")
            findViewById<Spinner>(R.id.prefSpinner).pick("大阪")
            assertEquals("身長", findViewById<TextView>(R.id.expan1Text).text.toString())
            findViewById<Spinner>(R.id.expan1Spinner).pick("150cm未満")
            findViewById<Spinner>(R.id.sortSpinner).pick("ログイン順")
        }
        // The conditions travel to ResultActivity as intent extras, "-" for unset ones. Here the
        // age label gives "25", 大阪 gives code "002", and ログイン順 gives sort "2", which Api.result
        // orders by lastLogin.
        val sent = listOf("name", "gender", "age", "pref", "expan1", "expan2", "sort").map { result.intent.getStringExtra(it) }
        assertEquals(listOf("-", "2", "25", "002", "1", "-", "2"), sent)

        val list = result.findViewById<ListView>(R.id.resultList)
        // Only one visible member matches every condition, including expan1 "1" from the first
        // height label.
        assertEquals(listOf("みゆき"), names(list))
        val row = list.adapter.getView(0, null, list)
        assertEquals("20代後半 女性 大阪", row.findViewById<TextView>(R.id.partnerProfileText).text.toString())

        shadowOf(list).performItemClick(0)
        assertEquals("203", next(result, ProfileActivity::class.java).intent.getStringExtra("id"))
    }

    @Test
    fun searchBeforeTheFormHasLoadedDoesNothing() {
        signIn("seedMale1")
        val vicinity = launch(VicinityActivity::class.java)
        // hold is expected to return a latch: the form-items request waits until countDown below.
        val items = hold("/conditions/get_item.php")
        vicinity.findViewById<View>(R.id.conditionsButton).performClick()
        // The started intent is turned into an activity directly while the items are still held
        // back.
        val conditions = Robolectric.buildActivity(ConditionsActivity::class.java, shadowOf(vicinity).nextStartedActivity).setup().get()
        ShadowDialog.getLatestDialog().cancel() // back closes the loading dialog before the items come
        // Search pressed before the items have arrived must start nothing.
        conditions.findViewById<View>(R.id.searchButton).performClick()
        assertNull(shadowOf(conditions).nextStartedActivity)
        // Releasing the held request and settling lets the items load, after which search works.
        items.countDown()
        settle()
        conditions.findViewById<View>(R.id.searchButton).performClick()
        next(conditions, ResultActivity::class.java)
    }

    @Test
    fun bannerGoesBackAfterTheLastRowSentAndStopsWithTheScreen() = checkBanner(ConditionsActivity::class.java, "/conditions/get_item.php")

    @Test
    fun aRecycledRowShowsItsOwnIconNotThePhotoStillLoadingForTheLastMember() {
        val result = search()
        val list = result.findViewById<ListView>(R.id.resultList)
        // Picks one row whose photo value ends in .jpg and the first whose value is "2", which is
        // expected to show the woman icon.
        val members = (0 until list.adapter.count).map { (list.adapter.getItem(it) as ResultActivity.ResultClass).classData2 }
        val photo = members.first { it.endsWith(".jpg") }
        checkRecycledRow(list, members.indexOf(photo), photo, members.indexOf("2"), R.drawable.ic_woman)
    }

    @Test
    fun nextPageLoadsOnScrollOnlyAfterAFullPage() {
        // 5 members match an empty search; 2 a page: full, full, then a short page of 1.
        server.store.tx { settings["result_page_max"] = "2" }
        val result = search()
        val list = result.findViewById<ListView>(R.id.resultList)
        // Laying the list out reaches its end and triggers loading; settle lets each page's reply
        // arrive until all five names are shown.
        shadowOf(list).populateItems()
        settle()
        assertEquals(listOf("みゆき", "ひろし", "はるか", "けんじ", "さくら"), names(list))

        // After the short page, reaching the bottom again sends nothing (a request would fail now).
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        // Reaching the end again after the short page must send nothing. With the proxy on a
        // closed port a request would fail, so no started activity and an unchanged count of 5
        // show that none went out.
        list.setSelection(list.adapter.count - 1)
        shadowOf(list).populateItems()
        settle()
        assertNull(shadowOf(result).nextStartedActivity)
        assertEquals(5, list.adapter.count)
    }
}
