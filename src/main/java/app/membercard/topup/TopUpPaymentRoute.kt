/*
 * Answers the "top-up-payment" deep link in two steps: it supplies the screens to open, the bottom
 * bar on its profile tab and then the card list for the link's last path segment, and later passes
 * that segment to a TopUpScreen as an alert.
 */
package app.membercard.topup

import android.net.Uri
import app.bottomnav.BottomBarFragment
import app.cards.CardListScreen
import app.config.BottomBar
import app.core.DeepLinkHandler
import app.screens.Screen
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Handles the top-up-payment deep link.
 */
object TopUpPaymentRoute : DeepLinkHandler("top-up-payment") {
    /**
     * last() throws on a URI with no path segments, so both overrides need the link to carry at
     * least one.
     */
    private fun Uri.lastPathSegment(): String {
        return pathSegments.last()
    }

    override fun getScreensForUri(uri: Uri): List<DeferredActionScreen> {
        val bottomBarScreen = BottomBarFragment(BottomBar.Profile)

        return listOf(
            bottomBarScreen,
            CardListScreen(uri.lastPathSegment())
        )
    }

    /**
     * Returns whether this screen took the link; only a TopUpScreen does.
     */
    override fun handleUri(screen: Screen, uri: Uri): Boolean {
        return if (screen is TopUpScreen) {
            screen.showAlert(uri.lastPathSegment())
            true
        } else {
            false
        }
    }
}
