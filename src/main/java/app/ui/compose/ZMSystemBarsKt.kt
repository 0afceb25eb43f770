package app.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import com.google.accompanist.systemuicontroller.rememberSystemUiController

/**
 * A composable function that gets a SystemUiController to update the Status bar.
 *
 * @param darkIcons `true` if the status bar should use a dark content color, `false` otherwise.
 */

@Composable
fun statusBarColor(darkIcons: Boolean) {
    val systemUiController = rememberSystemUiController()

    // Reapplies on start and resume so the status bar style comes back whenever this screen
    // returns to the foreground.
    OnLocalLifecycleEvent { owner, event ->
        when (event) {
            Lifecycle.Event.ON_START,
            Lifecycle.Event.ON_RESUME,
                -> {
                // Update the System Status bar color
                systemUiController.setStatusBarColor(color = Color.Transparent, darkIcons = darkIcons)
            }
            else -> {}
        }
    }

    // Keyed on darkIcons so a change takes effect at once, without waiting for a lifecycle event.
    LaunchedEffect(darkIcons) {
        // Update the System Status bar color
        systemUiController.setStatusBarColor(color = Color.Transparent, darkIcons = darkIcons)
    }
}
