/*
 * A notifications screen that sets its list title once the insets listener is installed. Its
 * companion maps a push message's type to the screens to open. The three event registration types
 * go to an EventDetailScreen and "news" goes to a NewsDetailScreen, each with the message's
 * itemId. An empty itemId yields an empty list.
 */
package app.notifications

import app.belrarex.EventDetailScreen
import app.main.StringIds
import app.notifications.screens.NotificationsScreen
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.util.getStringResource
import news.NewsDetailScreen
import nl.fentevex.base.notifications.FirebaseMessage

/**
 * Screen for viewing push notifications.
 */
class NotificationScreen : NotificationsScreen() {

    override fun installInsetsListener() {
        super.installInsetsListener()
        // The title is set after the super call, which runs first.
        listView.title = getStringResource(context, StringIds.notifications_title)
    }

    // ------------------------------------------------------
    // region: Navigation
    // ------------------------------------------------------

    companion object MAPPER {
        /** Maps push notification types to screen destinations. */
        fun screensFor(firebaseMessage: FirebaseMessage): List<DeferredActionScreen> = when(firebaseMessage.type) {
            "belraRexNewEventRegistration",
            "belraRexEventRegistrationAccepted",
            "belraRexEventRegistrationRejected" ->
                listOfNotNull((firebaseMessage.itemId.ifEmpty { null })?.let { EventDetailScreen(it) })

            "news" ->
                if (firebaseMessage.itemId.isNotEmpty()) listOf(NewsDetailScreen(firebaseMessage.itemId)) else listOf()

            else -> {
                // Unrecognised message types yield no destination screens.
                listOf()
            }
        }
    }

    // endregion
}
