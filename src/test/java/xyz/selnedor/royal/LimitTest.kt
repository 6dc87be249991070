/*
 * Tests LimitActivity, reached from a profile's limit button with the partner id. The screen lists
 * plans with their day counts and prices and shows the member's points. Lifting a plan means
 * tapping its row's button and then confirming. With enough points it ends on the profile with a
 * changed limit icon; without them it goes to BuyActivity instead.
 */
package xyz.selnedor.royal

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Lifting the chat limit with a partner, paid with points. */
class LimitTest : AppTest() {

    private fun row(limit: LimitActivity, i: Int): View {
        val list = limit.findViewById<ListView>(R.id.limitList)
        // getView with no view to reuse builds a fresh row, so its texts can be read without the
        // list being laid out.
        return list.adapter.getView(i, null, list)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Taps the lift button of plan row [i] and confirms, as the user does. */
    private fun lift(limit: LimitActivity, i: Int) {
        row(limit, i).findViewById<ImageButton>(R.id.liftButton).performClick()
        assertEquals("お相手とのやり取りを一定期間無料にしますか？", dialogMessage())
        tapDialog()
    }

    @Test
    fun liftWithEnoughPointsGivesFreePeriodAndReturnsToProfile() {
        signIn("seedMale1")
        launch(VicinityActivity::class.java)
        val profile = start(ProfileActivity::class.java, Intent().putExtra("id", "201"))
        profile.findViewById<ImageButton>(R.id.limitButton).performClick()
        val limit = next(profile, LimitActivity::class.java)
        assertEquals("201", limit.intent.getStringExtra("id"))

        assertEquals("500", limit.findViewById<TextView>(R.id.possessionText).text.toString())
        assertEquals(3, limit.findViewById<ListView>(R.id.limitList).adapter.count)
        val week = row(limit, 0)
        assertEquals("7日", text(week, R.id.limitDayText))
        assertEquals("300Pt", text(week, R.id.limitPointText))
        // The word text shows on a day plan and is hidden on the no-limit row.
        assertEquals(View.VISIBLE, week.findViewById<TextView>(R.id.limitWordText).visibility)
        val forever = row(limit, 2)
        assertEquals("無期限", text(forever, R.id.limitDayText))
        assertEquals(View.GONE, forever.findViewById<TextView>(R.id.limitWordText).visibility)

        lift(limit, 0)
        assertEquals("お相手とのやり取りが7日間無料になりました。", dialogMessage())
        tapDialog()
        val back = next(limit, ProfileActivity::class.java)
        assertEquals("201", back.intent.getStringExtra("id"))
        // seedMale1 starts with 500 points and the 7-day plan costs 300, leaving 200.
        assertEquals(200, server.store.member("seedMale1")!!.points)
        // The returned profile shows r_limit_d, where before the lift the button shows r_limit_a.
        assertEquals(R.drawable.r_limit_d,
            shadowOf(back.findViewById<ImageButton>(R.id.limitButton).drawable).createdFromResId)
    }

    @Test
    fun liftWithoutEnoughPointsOffersBuy() {
        signIn("seedMale2")
        launch(VicinityActivity::class.java)
        val limit = start(LimitActivity::class.java, Intent().putExtra("id", "201"))
        assertEquals("0", limit.findViewById<TextView>(R.id.possessionText).text.toString())

        lift(limit, 0)
        assertEquals("ポイントが不足しています。", dialogMessage())
        tapDialog()
        next(limit, BuyActivity::class.java)
        // The shortage dialog leads to BuyActivity and closes the limit screen, and no lift is
        // stored between seedMale2 and 201.
        assertTrue(limit.isFinishing)
        assertFalse(server.store.tx { lifted(member("seedMale2")!!, 201) })
    }
}
