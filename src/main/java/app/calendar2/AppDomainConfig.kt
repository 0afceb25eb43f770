package app.calendar2

import android.net.Uri
import app.bottomnav.BottomBarFragment
import app.calendar.detail.CalendarDetailScreen
import app.core.DeepLinkHandler
import app.screens.Screen
import calendar.list.CalendarListScreen

/**
 * The link the payment site sends the user back with after a calendar sign-up or ticket:
 * `<scheme>://<redirectHost>/<status>`, the status being success, payment-success, failed,
 * payment-pending or payment-failed.
 */
object AppDomainConfig : DeepLinkHandler("calendar-sign-up") {

    /** The host of the redirect URL the sign-up link request sends. */
    fun redirectHost(): String = path

    /** Without the detail screen on top (the app was closed): the calendar, showing the result. */
    override fun getScreensForUri(uri: Uri): List<Screen> =
        listOf(BottomBarFragment(), CalendarListScreen(alertMessage = uri.lastPathSegment))

    /** An open calendar detail screen shows the result and reloads its item. */
    override fun handleUri(screen: Screen, uri: Uri): Boolean {
        val detail = screen as? CalendarDetailScreen ?: return false
        detail.showAlert(uri.lastPathSegment)
        return true
    }
}
