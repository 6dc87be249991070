/*
 * Tests the news list reached through Vicinity and Edit, whose rows show a date, a read mark and a
 * subject, and the detail screen a row opens with an id and a kind. rows builds each row fresh and
 * reads its three texts in that order, so a row compares as a list of three strings. Viewing a
 * detail and returning must leave that row marked read in the reloaded list.
 */
package xyz.selnedor.royal

import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The news list and a news detail. */
class NewsTest : AppTest() {

    /** Opens the news list the way the app does: Vicinity → Edit → news button. */
    private fun newsList(key: String): NewsActivity {
        signIn(key)
        val vicinity = launch(VicinityActivity::class.java)
        vicinity.findViewById<ImageButton>(R.id.editButton).performClick()
        val edit = next(vicinity, EditActivity::class.java)
        edit.findViewById<ImageButton>(R.id.newsButton).performClick()
        return next(edit, NewsActivity::class.java)
    }

    /** Date, read mark and subject of each row. */
    private fun rows(news: NewsActivity): List<List<String>> {
        val list = news.findViewById<ListView>(R.id.newsList)
        return (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, null, list)
            // Texts are read in date, read mark, subject order, the same order as the expected
            // lists.
            listOf(R.id.dateText, R.id.readText, R.id.subjectText).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    private fun tapRow(news: NewsActivity, i: Int) {
        val list = news.findViewById<ListView>(R.id.newsList)
        list.performItemClick(list.adapter.getView(i, null, list), i, 0)
    }

    @Test
    fun newsListShowsDateReadMarkAndSubjectAndOpensDetail() {
        val news = newsList("seedFemale1")
        assertEquals(
            listOf(
                listOf("2024/05/10 09:00", "[未読]", "メンテナンスのお知らせ"),
                listOf("2024/04/01 10:00", "[既読]", "サービス開始のお知らせ"),
            ),
            rows(news)
        )
        tapRow(news, 0)
        val detail = next(news, DetailActivity::class.java)
        // The unread top row for seedFemale1 opens the detail with id 2 and kind 1.
        assertEquals("2", detail.intent.getStringExtra("id"))
        assertEquals("1", detail.intent.getStringExtra("kind"))
    }

    @Test
    fun detailShowsSubjectAndContentAndTheListThenReadsRead() {
        val news = newsList("seedMale1")
        // All three rows for seedMale1 start unread.
        assertEquals(listOf("[未読]", "[未読]", "[未読]"), rows(news).map { it[1] })
        tapRow(news, 0)
        val detail = next(news, DetailActivity::class.java)
        // For seedMale1 the top row opens kind 2, and the detail screen shows that item's subject
        // and content.
        assertEquals("2", detail.intent.getStringExtra("kind"))
        assertEquals("ポイント付与のお知らせ", detail.findViewById<TextView>(R.id.subjectText).text.toString())
        val content = shadowOf(detail.findViewById<WebView>(R.id.detailWeb)).lastLoadDataWithBaseURL.data
        assertTrue(content.contains("キャンペーンのポイントを付与しました。"))

        detail.findViewById<ImageButton>(R.id.returnButton).performClick()
        val back = next(detail, NewsActivity::class.java)
        // Returning finishes the detail and opens a fresh list, in which the row just viewed reads
        // as read while the next one stays unread.
        assertTrue(detail.isFinishing)
        assertEquals(
            listOf(listOf("2024/05/15 12:00", "[既読]", "ポイント付与のお知らせ"), listOf("2024/05/10 09:00", "[未読]", "メンテナンスのお知らせ")),
            rows(back).take(2)
        )
    }
}
