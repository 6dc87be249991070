// Stand-in for Firebase Cloud Messaging (push service, not rebuilt here): no network; a message
// reaches the app only when something calls onMessageReceived (a test, for instance).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    /**
     * Returns null, so nothing can bind to this stub; the Firebase service delivers messages
     * through its own binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
