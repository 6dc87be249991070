/*
 * Builds a second SetApplication the way the host would and checks that its onCreate configures
 * Adjust once, for production, with that application as the context. It then drives an activity's
 * lifecycle to count Adjust's resume and pause reports.
 */
package xyz.selnedor.royal

import android.app.Instrumentation
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The manifest's SetApplication starts Adjust once and reports every resume and pause. */
class TrackingTest : AppTest() {

    @Test
    fun applicationStartsAdjustOnceAndReportsResumesAndPauses() {
        // Robolectric created the manifest's application before AppTest's reset; create one more
        // the way the host does to see its start.
        val host = RuntimeEnvironment.getApplication()
        assertTrue(host is SetApplication)
        val app = Instrumentation.newApplication(SetApplication::class.java, host.baseContext)
        app.onCreate()
        assertEquals(1, Adjust.createCount)
        assertSame(app, Adjust.config!!.context)
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, Adjust.config!!.environment)

        val hello = Robolectric.buildActivity(HelloActivity::class.java).setup()
        // setup takes the activity to resumed, giving one resume; each later pause or resume adds
        // one.
        assertEquals(1 to 0, Adjust.resumeCount to Adjust.pauseCount)
        hello.pause()
        assertEquals(1 to 1, Adjust.resumeCount to Adjust.pauseCount)
        hello.resume()
        assertEquals(2 to 1, Adjust.resumeCount to Adjust.pauseCount)
        // createCount is still 1, so the lifecycle calls report to Adjust without starting it
        // again.
        assertEquals(1, Adjust.createCount)
    }
}
