/*
 * Provides a RowScope composable lambda that draws the chevron icon tinted with the theme's
 * primary text color.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import app.main.Icons
import androidx.compose.foundation.layout.RowScope
import ui.theme.AppTheme

object TextListCellComposables {

    val withChevron: (@Composable RowScope.() -> Unit)
        /**
         * A null contentDescription leaves the icon out of accessibility announcements.
         */
        @Composable get() = {
            Image(
                painter = painterResource(Icons.chevron),
                contentDescription = null,
                colorFilter = ColorFilter.tint(AppTheme.colors.textPrimary),
            )
        }
}
