/*
 * Tests ProfileActivity as opened by tapping a tile on Vicinity's grid, with the tile found by the
 * member id each VicinityClass holds in classData1. The tests read the profile's texts and photo
 * slots and swap small photos into the large slot. They also toggle the like, report and block
 * with their confirm dialogs, and open a member who can no longer be shown. Server effects are
 * read back from server.store: likes, reports, and the Vicinity list after a block.
 */
package xyz.selnedor.royal

import android.content.DialogInterface
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import backend.LEAVE
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A member's profile, opened from a nearby-members tile. */
class ProfileTest : AppTest() {

    private fun vicinity(): VicinityActivity {
        signIn("seedMale1")
        return launch(VicinityActivity::class.java)
    }

    /** Taps [id]'s tile on [vicinity] and returns the profile it opens. */
    private fun openProfile(vicinity: VicinityActivity, id: String): ProfileActivity {
        val grid = vicinity.findViewById<GridView>(R.id.vicinityGrid)
        // Finds the tile by member id rather than by place, so the test does not rely on grid
        // order; with no match, first throws.
        val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as VicinityActivity.VicinityClass).classData1 == id }
        // The item id passed is the position itself.
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
        return next(vicinity, ProfileActivity::class.java)
    }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The R.drawable placeholder an image view shows, or null for a loaded photo (or none yet). */
    private fun ProfileActivity.placeholder(id: Int): Int? =
        findViewById<ImageView>(id).drawable?.let { shadowOf(it).createdFromResId }?.takeIf { it != 0 && it != -1 }

    @Test
    fun showsTheProfileAndItsLimitButtonOpensLimit() {
        server.store.tx { member("seedFemale1")!!.comment = "カフェ巡りが好きです。\n週末は映画。" }
        val profile = openProfile(vicinity(), "201")
        assertEquals("さくら", profile.text(R.id.partnerNameText))
        assertEquals("20代前半 東京 新宿区", profile.text(R.id.partnerProfileText))
        assertEquals(listOf("[身長] 150〜159cm", "[体型] スリム", "[血液型] A型", "[職業] 学生", "[趣味] 音楽"),
            listOf(R.id.partnerExpan1Text, R.id.partnerExpan2Text, R.id.partnerExpan3Text, R.id.partnerExpan4Text, R.id.partnerExpan5Text)
                .map { profile.text(it) })
        // The comment is shown with its line break kept.
        assertEquals("カフェ巡りが好きです。\n週末は映画。", profile.text(R.id.partnerCommentText))
        // Photos in the large slot and in small slot 2 leave no placeholder, while empty small
        // slot 3 shows ic_woman.
        assertNull(profile.placeholder(R.id.partnerpLargeImage))
        assertNull(profile.placeholder(R.id.partnerSmall2Image))
        assertEquals(R.drawable.ic_woman, profile.placeholder(R.id.partnerSmall3Image))
        // seedMale1 has already liked 201, so the like button starts on r_like_d.
        assertEquals(R.drawable.r_like_d, profile.placeholder(R.id.likeButton))

        val limit = profile.findViewById<ImageButton>(R.id.limitButton)
        assertEquals(View.VISIBLE, limit.visibility)
        // The limit button shows r_limit_a before any lift.
        assertEquals(R.drawable.r_limit_a, shadowOf(limit.drawable).createdFromResId)
        limit.performClick()
        assertEquals("201", next(profile, LimitActivity::class.java).intent.getStringExtra("id"))
    }

    @Test
    fun smallPhotoSwapsWithTheLargeOne() {
        // no large photo (the placeholder shows), photos in small slots 1 and 2
        server.store.tx {
            member("seedFemale3")!!.photos[1] = "member/201_1.jpg"
            member("seedFemale3")!!.photos[2] = "member/201_2.jpg"
        }
        val vicinity = vicinity()
        val (small1, small2) = R.id.partnerSmall1Image to R.id.partnerSmall2Image
        // The pair runs in both orders: small1 then small2, and small2 then small1.
        for ((first, second) in listOf(small1 to small2, small2 to small1)) {
            val profile = openProfile(vicinity, "203")
            // Each pass reopens the profile, so both orders start from the placeholder in the
            // large slot.
            assertEquals(R.drawable.ic_woman, profile.placeholder(R.id.partnerpLargeImage))
            profile.findViewById<CircleImageView>(first).performClick()
            // Tapping a small photo moves it up to the large slot and puts the large slot's
            // placeholder in its place.
            assertEquals(R.drawable.ic_woman, profile.placeholder(first))
            assertNull(profile.placeholder(R.id.partnerpLargeImage))
            // the other slot now swaps with the photo the first one moved up, not with the placeholder
            profile.findViewById<CircleImageView>(second).performClick()
            assertNull(profile.placeholder(second))
            assertNull(profile.placeholder(R.id.partnerpLargeImage))
        }
    }

    @Test
    fun likeTogglesWithItsDialogsAndIcons() {
        val profile = openProfile(vicinity(), "202")
        val like = profile.findViewById<ImageButton>(R.id.likeButton)
        // Member 202 starts unliked, with r_like_a.
        assertEquals(R.drawable.r_like_a, shadowOf(like.drawable).createdFromResId)

        like.performClick()
        assertEquals("お気に入りに追加しました。", dialogMessage())
        tapDialog()
        assertEquals(R.drawable.r_like_d, shadowOf(like.drawable).createdFromResId)
        // Each tap flips both the icon and the stored pair 101 to 202.
        assertTrue((101 to 202) in server.store.tx { likes.toList() })

        like.performClick()
        assertEquals("お気に入りから削除しました。", dialogMessage())
        tapDialog()
        assertEquals(R.drawable.r_like_a, shadowOf(like.drawable).createdFromResId)
        assertFalse((101 to 202) in server.store.tx { likes.toList() })
    }

    @Test
    fun reportAsksFirstThenCloses() {
        val profile = openProfile(vicinity(), "202")
        val report = profile.findViewById<ImageButton>(R.id.exclusionButton)
        report.performClick()
        assertEquals("通報してもよろしいですか？", dialogMessage())
        // The negative button cancels, so no report is stored.
        tapDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(0, server.store.tx { reports.size })

        report.performClick()
        // The positive button sends the report; after its dialog the profile finishes and exactly
        // one report from 101 to 202 exists.
        tapDialog()
        assertEquals("通報を受け付けました。", dialogMessage())
        tapDialog()
        assertTrue(profile.isFinishing)
        assertEquals(listOf(101 to 202), server.store.tx { reports.map { it.from to it.to } })
    }

    @Test
    fun blockAsksFirstThenClosesAndTheMemberLeavesTheList() {
        val vicinity = vicinity()
        val profile = openProfile(vicinity, "202")
        val block = profile.findViewById<ImageButton>(R.id.blockButton)
        block.performClick()
        assertEquals("ブロックしてもよろしいですか？", dialogMessage())
        tapDialog(DialogInterface.BUTTON_NEGATIVE)
        // Cancelling leaves the profile open.
        assertFalse(profile.isFinishing)

        block.performClick()
        tapDialog()
        assertEquals("ブロックしました。", dialogMessage())
        tapDialog()
        assertTrue(profile.isFinishing)

        vicinity.findViewById<ImageButton>(R.id.vicinityButton).performClick()
        // Reloading Vicinity after the block gives a grid without 202.
        val grid = next(vicinity, VicinityActivity::class.java).findViewById<GridView>(R.id.vicinityGrid)
        val ids = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as VicinityActivity.VicinityClass).classData1 }
        assertEquals(listOf("-9", "201", "102", "203", "103"), ids)
    }

    @Test
    fun memberThatCannotBeShownGetsTheDialog() {
        val vicinity = vicinity()
        // The member leaves after the grid was loaded, so her tile is still there to tap.
        server.store.tx { member("seedFemale2")!!.state = LEAVE }
        val profile = openProfile(vicinity, "202")
        assertEquals("お相手を表示出来ませんでした。", dialogMessage())
        tapDialog()
        assertTrue(profile.isFinishing)
        // The profile finishes without filling in the name.
        assertEquals("", profile.text(R.id.partnerNameText))
    }
}
