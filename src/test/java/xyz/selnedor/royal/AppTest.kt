/*
 * Base class for the Robolectric tests. Each test gets a fresh BackendServer, and every activity
 * is started through start so its controller can be kept for destroy. Requests run on Fuel's
 * executor while their results land on the main looper, so settle drives both until they fall
 * quiet. answer and hold add Fuel response interceptors that rewrite or delay replies. stopBackend
 * releases held replies, removes the interceptors and then stops the server.
 */
package xyz.selnedor.royal

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import backend.BackendServer
import com.adjust.sdk.Adjust
import com.android.billingclient.api.BillingClient
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseTransformer
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.squareup.picasso.Picasso
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Shared by the tests: the backend's replacement runs in-process (the JVM's proxy setting sends
 * the app's fixed host to it), screens start as the host starts them, and replies are let arrive.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * Started anew before each test, so server state never carries over between tests.
     */
    lateinit var server: BackendServer
    /**
     * Kept so destroy can drive the lifecycle of an activity that start created; activities not
     * started through start have no entry.
     */
    private val controllers = HashMap<Activity, ActivityController<*>>()
    /**
     * FuelManager.instance is shared by the whole process, so every interceptor is remembered here
     * and removed after the test; otherwise it would change replies in later tests.
     */
    private val replyChanges = ArrayList<(ResponseTransformer) -> ResponseTransformer>()
    /**
     * Latches from hold, counted down after the test so a reply still blocked in an interceptor
     * can finish.
     */
    private val held = ArrayList<CountDownLatch>()
    /**
     * Picasso logging is switched back off only when this test switched it on.
     */
    private var picassoLogged = false

    @Before
    fun startBackend() {
        // Port 0 lets the server pick a free port; server.port gives the one actually bound.
        server = BackendServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        BillingClient.resetStore()
        Adjust.reset()
    }

    @After
    fun stopBackend() {
        // Runs first, because a reply waiting on a latch would otherwise keep a Fuel thread
        // blocked while the server shuts down.
        held.forEach { it.countDown() }
        replyChanges.forEach { FuelManager.instance.removeResponseInterceptor(it) }
        if (picassoLogged) Picasso.with(RuntimeEnvironment.getApplication()).isLoggingEnabled = false
        server.stop()
    }

    /** Stores the member row that the app keeps after joining, as [key]'s phone would hold it. */
    fun signIn(key: String) = SetMember(RuntimeEnvironment.getApplication()).register(SetData(key, "2"))

    /** Starts the app from its launcher, as the host does, and returns the screen it routes to. */
    fun <T : Activity> launch(cls: Class<T>): T = next(start(MainActivity::class.java), cls)

    /** Starts [cls] with [intent] as the host does and lets its replies arrive. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        // setup() takes the activity through create, start and resume, as the host would before
        // showing it.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        // Requests sent during creation or resume get their replies in before the caller looks at
        // the screen.
        settle()
        return controller.get()
    }

    /** Closes [activity] as the host does once it has finished: pause, stop, destroy. */
    fun destroy(activity: Activity) {
        // getValue throws for an activity that was not started through start.
        controllers.getValue(activity).pause().stop().destroy()
        settle()
    }

    /** Replies to a path ending in [endpoint] reach the app with their body changed by [change], as another server would send them. */
    fun answer(endpoint: String, change: (ByteArray) -> ByteArray) {
        // Each interceptor wraps the next transformer. A request whose path does not end with
        // endpoint passes through untouched; for example, "/buy/get_list.php" matches any path
        // that ends in that text.
        val interceptor: (ResponseTransformer) -> ResponseTransformer = { nextStep ->
            { request, response ->
                if (!request.url.path.endsWith(endpoint)) nextStep(request, response)
                else {
                    // A new Response is built around the changed bytes, with its length taken from
                    // the new body rather than the old one.
                    val body = change(response.data)
                    nextStep(request, Response(response.url, response.statusCode, response.responseMessage, response.headers,
                        body.size.toLong(), DefaultBody.from({ body.inputStream() }, { body.size.toLong() })))
                }
            }
        }
        FuelManager.instance.addResponseInterceptor(interceptor)
        replyChanges += interceptor
    }

    /** [endpoint] answers with a PHP error page and status 200, as a failing server script does. */
    fun errorPage(endpoint: String) = answer(endpoint) { "<br />\n<b>Fatal error</b>: Uncaught Error in main.php".toByteArray() }

    /** [endpoint]'s replies hold no banner rows after banner[last], as a server with fewer banners sends them. */
    fun fewerBanners(endpoint: String, last: Int) = answer(endpoint) { body ->
        val banner = Regex("banner(\\d+)")
        // The reply is read as a JSON array, and rows are dropped when the text of their first
        // field is bannerN with N over last. With last 2, banner3 is dropped while banner1 and
        // banner2 stay. A first field that is not bannerN counts as 0, so that row is always kept.
        ObjectMapper().writeValueAsBytes(ObjectMapper().readTree(body).filterNot { row ->
            (banner.matchEntire(row.elements().next().asText())?.groupValues?.get(1)?.toInt() ?: 0) > last
        })
    }

    /**
     * Shows [list]'s row [photoAt], whose photo [photo] is not fetched yet (as for a row scrolled to
     * quickly), then recycles it for row [iconAt]: once the photo could have come, it shows [icon].
     */
    fun checkRecycledRow(list: AdapterView<*>, photoAt: Int, photo: String, iconAt: Int, icon: Int) {
        // Evicting the photo from Picasso's cache forces a network load, so the load is still
        // pending when the row is reused.
        Picasso.with(list.context).invalidate(photo)
        val row = list.adapter.getView(photoAt, null, list)
        // Passing the same view as convertView reuses it for another row, as a scrolling list
        // would.
        list.adapter.getView(iconAt, row, list)
        // Eight steps of 250 ms give 2 s of looper time, well past Picasso's 200 ms batches, so a
        // stale photo would have landed by now.
        repeat(8) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            settle()
        }
        // The recycled row must show the icon of its new row, not the photo that was requested for
        // the old one.
        assertEquals(icon, shadowOf(row.findViewById<ImageView>(R.id.partnerProfileImage).drawable).createdFromResId)
    }

    /** Keeps [endpoint]'s replies from arriving until the latch returned is counted down. */
    fun hold(endpoint: String) = CountDownLatch(1).also { latch -> held += latch; answer(endpoint) { latch.await(); it } }

    /** Has Picasso log each load it starts, for [bannersLoaded], until the test ends. */
    fun logPicasso() {
        // Picasso logs through android.util.Log, which ShadowLog captures for bannersLoaded.
        Picasso.with(RuntimeEnvironment.getApplication()).isLoggingEnabled = true
        picassoLogged = true
    }

    /** The banner images that Picasso was asked for in this test, in order ("null" for a slot with no row). */
    fun bannersLoaded() = ShadowLog.getLogsForTag("Picasso").map { it.msg }.filter { it.contains("created") }
        .mapNotNull { Regex("/img/(banner/[^}]+|null)").find(it)?.groupValues?.get(1) }

    /**
     * The banner of [cls], from [endpoint], shown every 3 s: it goes back to the first banner after
     * the last row sent, stops with the screen, and a slot with no row opens no link.
     */
    fun <T : Activity> checkBanner(cls: Class<T>, endpoint: String) {
        // banner_switch is 1 while the app launches and is changed to 2, with a 3-second interval,
        // only before the screen under test starts.
        server.store.tx { settings["banner_switch"] = "1" }
        signIn("seedMale1")
        launch(VicinityActivity::class.java)
        server.store.tx { settings["banner_switch"] = "2"; settings["banner_seconds"] = "3" }
        logPicasso()
        fewerBanners(endpoint, 2)
        val screen = start(cls)
        // Settles up to 50 times, stopping once the first banner load shows up in the log.
        repeat(50) { if (bannersLoaded().isEmpty()) settle() } // the first one is shown once the reply is in
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(7)) // two more turns (frames may delay each by a few ms)
        // Loads at about 0, 3 and 6 s cycle through the two remaining rows: banner1, banner2, then
        // back to banner1.
        assertEquals(listOf("banner/banner1.png", "banner/banner2.png", "banner/banner1.png"), bannersLoaded())
        destroy(screen)
        looper.idleFor(Duration.ofSeconds(9))
        // Nine more seconds would be three more turns if the timer were still running; the count
        // stays at 3.
        assertEquals(3, bannersLoaded().size)

        // With last 0 every bannerN row with N of 1 or more is dropped, so the slot has no row
        // behind it.
        fewerBanners(endpoint, 0)
        val none = start(cls)
        // Clears what the screen started on its own, so the null check sees only what the click
        // starts.
        shadowOf(none).clearNextStartedActivities()
        none.findViewById<ImageButton>(R.id.bannerButton).performClick()
        assertNull(shadowOf(none).nextStartedActivity)
    }

    /** Runs the main looper until no request is in flight and nothing is left to run. */
    fun settle() {
        // The cast lets the code read activeCount, the number of Fuel requests still running.
        val pool = FuelManager.instance.executorService as ThreadPoolExecutor
        var quiet = 0
        val end = System.currentTimeMillis() + 20_000
        // Five quiet checks in a row, about 20 ms apart, are needed, because a reply can hand work
        // to the main looper between two checks.
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (pool.activeCount == 0 && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
            // Fails the test after 20 s of wall time instead of looping forever.
            check(System.currentTimeMillis() < end) { "the app did not settle" }
            Thread.sleep(20)
        }
    }

    /** The activity that [from] started last, checked to be [cls] and started as the host does. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        settle()
        // nextStartedActivity also removes the intent from the shadow's queue, so each started
        // intent is returned once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        // Starting the screen from the intent itself gives the new activity the same extras the
        // app sent.
        return start(cls, intent)
    }

    /** The image Picasso puts into [view] once fetched (its dispatcher batches results every 200 ms). */
    fun shownBitmap(view: ImageView): Bitmap {
        // Up to 50 tries of 250 ms each, 12.5 s of looper time, before giving up.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            settle()
            (view.drawable as? BitmapDrawable)?.let { return it.bitmap }
        }
        error("no image was shown")
    }

    /** The message of the dialog showing now. */
    fun dialogMessage(): String? {
        settle()
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // A dialog that was already dismissed gives null, not its old message.
        return dialog?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** Taps a button of the alert dialog showing now. */
    fun tapDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        // Both AppCompat and platform alert dialogs are handled; any other dialog type is left
        // untouched, and the code still settles.
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        settle()
    }
}
