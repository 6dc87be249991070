/*
 * Turns each Firebase data message into a notification that opens a screen when tapped.
 * onMessageReceived passes content, flg, id and kind to messagingEvent, which picks the target
 * from flg. "1" opens ExchangeActivity with id, and "2" opens DetailActivity with id and kind. Any
 * other value, including a missing one, opens MainActivity. A random number serves as both the
 * PendingIntent request code and the notification id.
 */
package xyz.selnedor.royal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random

class SetMessagingEvent : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {

        val data = message.data

        // Messages without a data payload show nothing.
        if (data.isNotEmpty()) {

            // Gives 1 to 10000; two messages that draw the same number share an id, so the later
            // notification replaces the earlier one.
            messagingEvent(

                Random().nextInt(10000) + 1,

                message.data["content"],
                message.data["flg"],
                message.data["id"],
                message.data["kind"]

            )

        }

    }

    private fun messagingEvent (event: Int, content: String?, flg: String?, id: String?, kind: String?) {

        var intent = Intent(this, MainActivity::class.java)

        when (flg) {

            "1" -> {

                intent = Intent(this, ExchangeActivity::class.java)

                intent.putExtra("id", id)

            }

            "2" -> {

                intent = Intent(this, DetailActivity::class.java)

                intent.putExtra("id", id)
                intent.putExtra("kind", kind)

            }

        }

        // Needed because the activity is started from outside any existing task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val builder = NotificationCompat.Builder(this)

        builder.setAutoCancel(true)
        builder.setContentIntent(PendingIntent.getActivity(this, event, intent, PendingIntent.FLAG_IMMUTABLE))
        builder.setContentText(content)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setSmallIcon(R.drawable.ic_small)
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // Channels exist only from Android O; the channel is created on every message, and the
        // builder is tied to it by the id "royal".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channel = NotificationChannel("royal", "新着", NotificationManager.IMPORTANCE_DEFAULT)

            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            manager.createNotificationChannel(channel)

            builder.setChannelId("royal")

        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        manager.notify(event, builder.build())

    }

}
