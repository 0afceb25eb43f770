package app.compose.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.LocalContentColor

/**
 * Provides a [LocalContentColor] value to the composition.
 *
 * Use this to control the default text colour in a sub-tree.
 *
 * @param color The new default text colour.
 * @param content The composable content that has access to the new [LocalContentColor] value.
 */
@Composable
public fun WithTextColor(color: Color, content: @Composable () -> Unit) {
    // Only composables inside content see this colour; code outside keeps the enclosing value.
    CompositionLocalProvider(LocalContentColor provides color) {
        content()
    }
}
