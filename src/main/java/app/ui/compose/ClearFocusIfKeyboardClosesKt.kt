/*
 * Watches the soft keyboard's visibility and clears the current focus when it goes from shown to
 * hidden. The capitalized function only forwards to the lowercase one.
 */
package app.ui.compose

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import kotlinx.coroutines.delay

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun clearFocusIfKeyboardCloses() {
    val focusManager = LocalFocusManager.current
    val imeVisible = WindowInsets.isImeVisible
    // Holds the last visibility seen after the delay, despite its name; null means nothing has
    // been recorded yet.
    var isClosed: Boolean? by remember { mutableStateOf(null) }
    // Clears focus once the keyboard changes from visible to hidden
    LaunchedEffect(imeVisible) {
        // A new imeVisible value cancels the pending effect, so only a value that holds for 100 ms
        // is acted on.
        delay(100)
        // The first run only records a baseline, so a keyboard that starts hidden clears nothing.
        if (isClosed == null) isClosed = imeVisible
        else if (!imeVisible && isClosed != imeVisible) {
            focusManager.clearFocus()
            isClosed = imeVisible
        } else isClosed = imeVisible
    }
}

@Composable
fun ClearFocusIfKeyboardCloses() = clearFocusIfKeyboardCloses()
