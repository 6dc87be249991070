/*
 * Tests point buying through the BuyActivity screen. Each test signs in as seedMale1, opens the
 * buy screen from the vicinity screen and checks the points on screen and in the server store.
 * Purchases are driven by BillingClient's test controls: payNextPurchase, pending purchases and
 * completePendingPurchases.
 */
package xyz.selnedor.royal

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Buying points (list, purchase, resent receipt, re-fetch) and the product overview. */
class BuyTest : AppTest() {

    private fun openBuy(): BuyActivity {
        signIn("seedMale1")
        val vicinity = launch(VicinityActivity::class.java)
        vicinity.findViewById<ImageButton>(R.id.buyButton).performClick()
        return next(vicinity, BuyActivity::class.java)
    }

    /** The row views the buy list shows, all laid out. */
    private fun rows(buy: BuyActivity): List<View> {
        val list = buy.findViewById<ListView>(R.id.buyList)
        // populateItems lays out the rows, so getChildAt returns real views.
        shadowOf(list).populateItems()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Only product rows show buyLayout; the image, overview and re-fetch rows hide it.
     */
    private fun productRows(buy: BuyActivity) = rows(buy).filter { it.shows(R.id.buyLayout) }

    /** Taps the first product (the 250 Pt one), as the user does. */
    private fun tapFirstProduct(buy: BuyActivity) {
        val row = productRows(buy).first()
        // The background confirms that the first product row is the 250 point one before it is
        // tapped.
        assertEquals(R.drawable.buy_list_250, shadowOf(row.findViewById<View>(R.id.buyLayout).background).createdFromResId)
        row.findViewById<View>(R.id.exeBuyButton).performClick()
    }

    private fun points(buy: BuyActivity) = buy.findViewById<TextView>(R.id.possessionText).text.toString()
    private fun backendPoints() = server.store.member("seedMale1")!!.points
    private fun receipt(buy: BuyActivity) =
        buy.getSharedPreferences("util_setting", Context.MODE_PRIVATE).getString("receipt", "")!!

    @Test
    fun bannerGoesBackAfterTheLastRowSentAndStopsWithTheScreen() = checkBanner(BuyActivity::class.java, "/buy/get_list.php")

    @Test
    fun listShowsTheKnownProductsAndTheBackendsRows() {
        val buy = openBuy()
        assertEquals("500", points(buy))
        val rows = rows(buy)
        // the products come first, once each, from the billing stand-in's SkuDetails; then the
        // backend's image ("200", list_1 "2"), overview and re-fetch rows
        assertEquals(9, productRows(buy).size)
        assertEquals(9 + 4, rows.size)
        // Row order: indexes 0 to 8 are products, 9 is the image row, 10 and 11 are the overview
        // rows and 12 holds the re-fetch button.
        assertTrue(rows[9].shows(R.id.wallLayout))
        assertEquals(listOf("ポイント購入について", "特定商取引法に基づく表記"),
            rows.subList(10, 12).map { it.findViewById<TextView>(R.id.overviewText).text.toString() })
        assertTrue(rows[12].shows(R.id.chkBuyButton))
    }

    @Test
    fun unpaidPurchaseCreditsNothingAndPaidOneIsCreditedOnceAlsoWhenResentOnStart() {
        val buy = openBuy()
        tapFirstProduct(buy)
        // Without payNextPurchase, the first tap ends as a cancelled purchase, and the points stay
        // at 500.
        assertEquals("購入をキャンセルしました。", dialogMessage())
        tapDialog()
        assertEquals(500, backendPoints())

        BillingClient.payNextPurchase()
        tapFirstProduct(buy)
        assertEquals("ご購入ありがとうございます。", dialogMessage())
        tapDialog()
        // 500 + 250 = 750, both on screen and on the server.
        assertEquals("750", points(buy))
        assertEquals(750, backendPoints())
        assertTrue(BillingClient.ownedPurchases().isEmpty())

        // the stored receipt goes again on the next start and credits nothing more
        assertNotEquals("", receipt(buy))
        buy.findViewById<ImageButton>(R.id.buyButton).performClick()
        val again = next(buy, BuyActivity::class.java)
        assertEquals("", receipt(again))
        assertEquals("750", points(again))
        assertEquals(750, backendPoints())
        assertEquals(1, server.store.tx { purchases.size })
    }

    @Test
    fun refetchCreditsAnOwnedUnconsumedPurchaseOnce() {
        val buy = openBuy()
        BillingClient.payNextPurchase(pending = true)
        tapFirstProduct(buy)
        // A pending purchase credits nothing at first; completing it afterwards still leaves 500
        // until the re-fetch runs.
        assertEquals("購入はまだ完了していません。\nお支払い完了後、ポイントが反映されます。", dialogMessage())
        tapDialog()
        BillingClient.completePendingPurchases()
        assertEquals(500, backendPoints())

        // The last row holds the re-fetch button, and confirming its dialog credits the owned
        // purchase exactly once.
        rows(buy).last().findViewById<View>(R.id.chkBuyButton).performClick()
        assertEquals("未反映の購入データを再取得しますか？", dialogMessage())
        tapDialog()
        assertEquals(750, backendPoints())
        assertTrue(BillingClient.ownedPurchases().isEmpty())
        assertEquals("750", points(buy))
    }

    @Test
    fun overviewRowOpensThePageUnderUtilViewWithTheMembersPass() {
        val buy = openBuy()
        rows(buy)[10].findViewById<View>(R.id.overviewLayout).performClick()
        val overview = next(buy, OverviewActivity::class.java)
        // Tapping the first overview row passes id "1" to the overview screen.
        assertEquals("1", overview.intent.getStringExtra("id"))

        val url = shadowOf(overview.findViewById<WebView>(R.id.overviewWeb)).lastLoadedUrl
        val prefix = "http://api.service.example/app/r2/view/overview/point.html?member_ship=seedMale1&pass="
        // The pass appended to the URL is 20 lowercase letters or digits.
        assertTrue(url, url.startsWith(prefix) && url.removePrefix(prefix).matches(Regex("[a-z0-9]{20}")))
        // The page is fetched through the proxy setting, from the test server.
        assertTrue(URL(url).readText().contains("<h3>ポイント購入について</h3>"))

        overview.findViewById<ImageButton>(R.id.returnButton).performClick()
        next(overview, BuyActivity::class.java)
    }
}
