package xyz.selnedor.royal

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import backend.BackendServer
import com.adjust.sdk.Adjust
import com.android.billingclient.api.BillingClient
import com.github.kittinunf.fuel.core.FuelManager
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Shared by the tests: the backend's replacement runs in-process (the JVM's proxy setting sends
 * the app's fixed host to it), screens start as the host starts them, and replies are let arrive.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: BackendServer

    @Before
    fun startBackend() {
        server = BackendServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        BillingClient.resetStore()
        Adjust.reset()
    }

    @After
    fun stopBackend() {
        server.stop()
    }

    /** Stores the member row that the app keeps after joining, as [key]'s phone would hold it. */
    fun signIn(key: String) = SetMember(RuntimeEnvironment.getApplication()).register(SetData(key, "2"))

    /** Starts the app from its launcher, as the host does, and returns the screen it routes to. */
    fun <T : Activity> launch(cls: Class<T>): T = next(start(MainActivity::class.java), cls)

    /** Starts [cls] with [intent] as the host does and lets its replies arrive. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        settle()
        return activity
    }

    /** Runs the main looper until no request is in flight and nothing is left to run. */
    fun settle() {
        val pool = FuelManager.instance.executorService as ThreadPoolExecutor
        var quiet = 0
        val end = System.currentTimeMillis() + 20_000
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (pool.activeCount == 0 && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
            check(System.currentTimeMillis() < end) { "the app did not settle" }
            Thread.sleep(20)
        }
    }

    /** The activity that [from] started last, checked to be [cls] and started as the host does. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        settle()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return start(cls, intent)
    }

    /** The image Picasso puts into [view] once fetched (its dispatcher batches results every 200 ms). */
    fun shownBitmap(view: ImageView): Bitmap {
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
        return dialog?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** Taps a button of the alert dialog showing now. */
    fun tapDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        settle()
    }
}
