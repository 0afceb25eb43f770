/*
 * Paints a coloured strip where the system status bar sits, in the top bar colour unless another
 * is given.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import ui.theme.AppTheme

/**
 * The box has no content, so its height comes only from the status bar inset padding; zIndex 9999
 * puts it above siblings with lower z values.
 */
@Composable
fun ZMStatusBar(color: Color = AppTheme.colors.topBar) {
    // Full-width coloured box on top of everything, sized by the status bar insets
    Box(
        Modifier
            .zIndex(9999f)
            .background(color)
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
    )
}
