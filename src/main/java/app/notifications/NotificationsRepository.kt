package app.notifications

import android.content.SharedPreferences
import app.compose.extensions.getNotificationsUnreadCount
import app.core.AppContextProvider
import app.util.defaultPreferences

/**
 * The number of unread notifications, as the push service stores it from each push and the
 * notifications list resets it.
 */
class NotificationsRepository(private val preferences: SharedPreferences) {
    fun count(): Int = preferences.getNotificationsUnreadCount()

    companion object {
        val instance: NotificationsRepository by lazy { NotificationsRepository(AppContextProvider.context.defaultPreferences) }
    }
}
