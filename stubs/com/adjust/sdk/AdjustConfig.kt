// Stand-in for the Adjust SDK (ad attribution service, not rebuilt here): the start-up config,
// kept as given.
package com.adjust.sdk

import android.content.Context

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}
