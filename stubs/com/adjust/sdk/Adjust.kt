// Stand-in for the Adjust SDK (ad attribution service, not rebuilt here): no network; it keeps
// what it is told in plain public state so that a test can see it.
package com.adjust.sdk

import java.util.concurrent.CopyOnWriteArrayList

object Adjust {

    /** The config of the last `onCreate`, or null before the first. */
    @Volatile @JvmStatic var config: AdjustConfig? = null

    @Volatile @JvmStatic var createCount = 0
    @Volatile @JvmStatic var resumeCount = 0
    @Volatile @JvmStatic var pauseCount = 0

    /** Every tracked event, oldest first. */
    @JvmStatic val events: MutableList<AdjustEvent> = CopyOnWriteArrayList()

    @JvmStatic
    fun onCreate(adjustConfig: AdjustConfig) {
        config = adjustConfig
        createCount++
    }

    @JvmStatic
    fun onResume() {
        resumeCount++
    }

    @JvmStatic
    fun onPause() {
        pauseCount++
    }

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        events.add(event)
    }

    /** Test hook: forgets everything told so far. */
    @JvmStatic
    fun reset() {
        config = null
        createCount = 0
        resumeCount = 0
        pauseCount = 0
        events.clear()
    }
}
