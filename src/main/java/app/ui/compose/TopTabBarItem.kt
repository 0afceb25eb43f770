/*
 * Holds a top tab's title and its unread count, zero by default.
 */
package app.ui.compose

data class ZMTopTabBarItem(
    val title: String,
    val unreadCount: Int = 0,
)
