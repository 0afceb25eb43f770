/*
 * Subclasses map a deep link URI to a list of screens. navigateToUri installs those screens as the
 * stack's new roots and returns true, or leaves the stack alone and returns false when the list is
 * empty.
 */
package app.core

import android.net.Uri
import app.navigation.ScreenStack
import app.screens.Screen

abstract class DeepLinkHandler(val path: String) {
    /**
     * Converts a deep link into the screens to show
     */
    abstract fun getScreensForUri(uri: Uri): List<Screen>

    abstract fun handleUri(screen: Screen, uri: Uri): Boolean

    open fun navigateToUri(rootScreen: ScreenStack, uri: Uri): Boolean {
        val screens: List<Screen> = getScreensForUri(uri)
        return if (screens.isNotEmpty()) {
            rootScreen.navigateToNewRoots(screens)
            true
        } else {
            false
        }
    }
}
