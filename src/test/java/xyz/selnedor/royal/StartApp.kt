/*
 * Starts MainActivity, then repeatedly prints the current activity's visible texts and starts
 * whatever activity it asked for next, stopping when a screen starts none. texts walks the view
 * tree depth first, skipping views that are not shown and blank texts, so only what a user would
 * see is printed.
 */
package xyz.selnedor.royal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not part of the test suite: the backend's replacement starts, the
 * app runs from its launcher MainActivity, and, doing the host's part and no more, each activity
 * that the app starts is launched in turn. Every screen reached is printed with its visible texts.
 */
class StartApp : AppTest() {

    @Test
    fun run() {
        var activity: Activity = start(MainActivity::class.java)
        while (true) {
            println("== ${activity.javaClass.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")
            // Only the next started intent is followed; a screen that starts nothing ends the
            // loop.
            val intent = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            activity = start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }
}
