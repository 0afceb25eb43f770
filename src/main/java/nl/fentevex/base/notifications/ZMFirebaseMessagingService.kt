/*
 * Receives each push, converts it to a FirebaseMessage, and stores its unread count and shows it
 * as a badge. It then posts a system notification that opens the main activity with the message
 * attached. Posting is skipped when the text is empty, when the message belongs to the chat
 * currently on screen, or when notification permission is missing. On a token refresh it clears
 * the stored token and, for registered users, starts a PushTokenRegistration whose first callback
 * stores the new token.
 */
package nl.fentevex.base.notifications

import helpers.NotificationHelper
import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import app.dorraro.VacancyChatScreen
import app.compose.extensions.clearFirebasePushToken
import app.compose.extensions.getAppUserRegistered
import app.compose.extensions.setFirebasePushToken
import app.compose.extensions.setNotificationsUnreadCount
import core.AppConfig
import app.push.PushTokenRegistration
import app.util.Logger
import app.util.defaultPreferences
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class ZMFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Lives in the companion, so it is shared across service instances. It hands out distinct
         * request codes starting at 1.
         */
        private val notificationCounter = AtomicInteger(1)
    }

    /**
     * Returns true for empty message text, or for either of the two chat types when its chatId
     * equals VacancyChatScreen.currentChatId.
     */
    private fun shouldSuppress(message: FirebaseMessage) : Boolean {

        if (message.message.isEmpty())
            return true

        // Chat messages for the chat that is currently open are not shown
        val sameChat = setOf("priviRiaVacancyChatMessageReceived", "priviRiaApplicantChatMessageReceived").contains(message.type) &&
                message.chatId == VacancyChatScreen.currentChatId

        if (sameChat) {
            return true
        }

        return false
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        NotificationHelper.init(applicationContext)
        val message = FirebaseMessage.fromRemoteMessage(remoteMessage)

        // The badge is updated before the suppression check, so suppressed messages still refresh
        // the count.
        defaultPreferences.setNotificationsUnreadCount(message.unreadCount)
        NotificationHelper.updateBadge(message.unreadCount)

        Logger.log("New firebase message: $message")
        if (shouldSuppress(message)) {
            return
        }

        val intent = Intent(this, AppConfig.instance.mainActivityClass)
        intent.putExtra("notification", message)

        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationCounter.getAndIncrement(), // Request code. Must be unique to prevent overwriting other associated pendingIntents
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationHelper.createNotification(this, message.channelId, message.title, message.message)
        builder.setContentIntent(pendingIntent)

        // The notification is built first and then dropped silently when POST_NOTIFICATIONS is not
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // A fresh random tag with the fixed id 999 makes every (tag, id) pair unique, so a new
        // notification never replaces an earlier one.
        val tag = UUID.randomUUID().toString()
        val id = 999

        // Create notification / Show notification
        NotificationManagerCompat.from(this).notify(tag, id, builder.build())
    }

    override fun onNewToken(newToken: String) {
        Logger.log("new firebase token: $newToken")
        // The token is cleared before the registration check, so an unregistered user is left with
        // no stored token.
        defaultPreferences.clearFirebasePushToken()
        if (defaultPreferences.getAppUserRegistered()) {
            PushTokenRegistration({ defaultPreferences.setFirebasePushToken(newToken) }, { })
        }
    }
}
