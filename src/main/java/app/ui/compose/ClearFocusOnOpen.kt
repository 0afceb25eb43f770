/*
 * Clears focus each time clearFocus turns true, and does nothing while enabled is false.
 */
package app.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalFocusManager

@Composable
fun ClearFocusOnOpen(clearFocus: Boolean, enabled: Boolean = true) {
    if (!enabled) return
    val focusManager = LocalFocusManager.current
    // Keyed on clearFocus, so recompositions with an unchanged flag do not clear focus again.
    LaunchedEffect(clearFocus) {
        if (clearFocus) focusManager.clearFocus()
    }
}
