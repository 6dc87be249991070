/*
 * Exercises VicinityActivity against the backend's vicinity list for seedMale1. Extensions read
 * the grid's tile ids and the points text, and scroll to the last tile. addMembers inserts active
 * members whose lastLogin is their id, older than every seeded member, so Api.vicinity's
 * newest-first order puts them after the seeded ones. Between scrolls the tests change the
 * member's points on the server: the points text only changes when a new page is answered, which
 * shows whether a request went out.
 */
package xyz.selnedor.royal

import android.view.View
import android.widget.GridView
import android.widget.TextView
import backend.ACTIVE
import backend.Member
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Nearby members, points and badges from the backend, profile tiles, next pages, suspension. */
class VicinityTest : AppTest() {

    private fun VicinityActivity.grid() = findViewById<GridView>(R.id.vicinityGrid)

    /** The member ids of the tiles shown, in order (icons are "-9"). */
    private fun VicinityActivity.tiles() =
        grid().adapter.let { a -> (0 until a.count).map { (a.getItem(it) as VicinityActivity.VicinityClass).classData1 } }

    private fun VicinityActivity.points() = findViewById<TextView>(R.id.possessionText).text.toString()

    /** Scrolls the grid to its last tile. */
    private fun VicinityActivity.scrollToEnd() {
        // Selecting the last tile reaches the grid's end, which is what starts loading the next
        // page.
        grid().setSelection(grid().adapter.count - 1)
        settle()
    }

    /** Adds [n] more active members (ids 3001.., each seen before every seeded one). */
    private fun addMembers(n: Int) = server.store.tx {
        for (id in 3001..3000 + n) {
            // lastLogin equals the id, so among the extras 3020 comes first and 3001 last.
            members[id] = Member(id, "extra$id", ACTIVE, gender = "2", name = "m$id", lastLogin = id.toLong())
            keys["extra$id"] = id
        }
    }

    @Test
    fun showsMembersPointsBadgesAndOpensTheirProfile() {
        signIn("seedMale1")
        val vicinity = launch(VicinityActivity::class.java)
        assertEquals("500", vicinity.points())
        val exchange = vicinity.findViewById<TextView>(R.id.exchangeUnreadText)
        val news = vicinity.findViewById<TextView>(R.id.newsUnreadText)
        assertEquals(View.VISIBLE, exchange.visibility)
        assertEquals("2", exchange.text.toString())
        assertEquals(View.VISIBLE, news.visibility)
        assertEquals("3", news.text.toString())
        // One icon tile, then the visible members by newest login.
        assertEquals(listOf("-9", "201", "202", "102", "203", "103"), vicinity.tiles())

        val grid = vicinity.grid()
        val tile = grid.adapter.getView(4, null, grid).findViewById<CircleImageView>(R.id.partnerProfileImage)
        // Tile 4 is member 203, which is expected to have no photo and so shows the woman icon.
        assertEquals(R.drawable.ic_woman, shadowOf(tile.drawable).createdFromResId)

        grid.performItemClick(grid.adapter.getView(3, null, grid), 3, 3)
        val profile = next(vicinity, ProfileActivity::class.java)
        assertEquals("102", profile.intent.getStringExtra("id"))
    }

    @Test
    fun scrollingLoadsTheNextPageOnlyAfterAFullOne() {
        addMembers(20)
        server.store.tx { settings["vicinity_page_max"] = "12" }
        signIn("seedMale1")
        val vicinity = launch(VicinityActivity::class.java)
        // Page 1 holds 12 members (the 5 seeded ones, then 3020 down to 3014) plus the icon tile.
        assertEquals(13, vicinity.tiles().size)
        // The new points show up only if the next page is actually fetched.
        server.store.tx { member("seedMale1")!!.points = 700 }

        vicinity.scrollToEnd()
        assertEquals(25, vicinity.tiles().size)
        // Page 2 runs from 3013 down to 3002, so tiles 13 and 24 are its two ends, and the points
        // text now reads 700.
        assertEquals(listOf("3013", "3002"), listOf(vicinity.tiles()[13], vicinity.tiles()[24]))
        assertEquals("700", vicinity.points())
        vicinity.scrollToEnd()
        // Page 3 holds only 3001, short of 12, giving 26 distinct tiles: the icon and 25 members.
        assertEquals(26, vicinity.tiles().toSet().size)

        // the last page was short: the end of the grid loads nothing more
        server.store.tx { member("seedMale1")!!.points = 900 }
        vicinity.scrollToEnd()
        assertEquals("700", vicinity.points())

        // a short first page does not load a second one either
        server.store.tx { settings["vicinity_page_max"] = "30" }
        // With 30 a page, all 25 members and the icon arrive in one short first page.
        val shortFirst = launch(VicinityActivity::class.java)
        assertEquals(26, shortFirst.tiles().size)
        server.store.tx { member("seedMale1")!!.points = 100 }
        shortFirst.scrollToEnd()
        // Still 900, from this launch's first page; the change to 100 never arrives, so no second
        // page was requested.
        assertEquals("900", shortFirst.points())
    }

    @Test
    fun aRecycledTileShowsItsOwnIconNotThePhotoStillLoadingForTheLastMember() {
        signIn("seedMale1")
        val grid = launch(VicinityActivity::class.java).grid()
        // classData2 holds each tile's photo value, used to pick a photo tile and one expected to
        // show the woman icon.
        val tiles = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as VicinityActivity.VicinityClass).classData2 }
        val photo = tiles.first { it.endsWith(".jpg") }
        checkRecycledRow(grid, tiles.indexOf(photo), photo, tiles.indexOf("2"), R.drawable.ic_woman)
    }

    @Test
    fun bannerGoesBackAfterTheLastRowSentAndStopsWithTheScreen() = checkBanner(VicinityActivity::class.java, "/vicinity/get_list.php")

    @Test
    fun suspendedMemberGoesToSuspension() {
        signIn("seedMaleSuspended")
        val vicinity = launch(VicinityActivity::class.java)
        next(vicinity, SuspennsionActivity::class.java)
    }
}
