package helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.core.AppContextProvider
import app.main.Icons
import app.main.R

/**
 * The notification channels of pushes, the notifications built for them and the count shown as
 * the app's badge.
 */
object NotificationHelper {
    /** Channel id to the name the system settings show for it. */
    private val channels = mapOf(
        "general_channel_id" to R.string.channel_general,
        "chug_channel_id" to R.string.channel_chug,
        "congratulation_channel_id" to R.string.channel_congratulation,
        "commented_mention_channel_id" to R.string.channel_commented_mention,
        "post_commented_channel_id" to R.string.channel_post_commented,
        "post_liked_channel_id" to R.string.channel_post_liked,
        "user_birthday_channel_id" to R.string.channel_user_birthday,
    )

    /** The badge count; every notification built afterwards carries it. */
    private var badgeCount = 0

    /** Creates the channels (from Android 8); creating an existing channel again only renames it. */
    fun init(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        channels.forEach { (id, name) ->
            manager?.createNotificationChannel(NotificationChannel(id, context.getString(name), NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    fun createNotification(context: Context, channelId: String, title: String, message: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(Icons.Notifications)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setNumber(badgeCount)
            .setAutoCancel(true)

    /** A count of 0 also clears the app's notifications, which launchers count for the badge. */
    fun updateBadge(count: Int) {
        badgeCount = count
        if (count == 0) {
            NotificationManagerCompat.from(AppContextProvider.context).cancelAll()
        }
    }
}
