/*
 * Renders a banner's button label in the theme's button typography and a caller-chosen color.
 * DashboardBanner passes the banner's background color, so the label contrasts with the button.
 */
package dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.ixvario.model.Banner
import ui.theme.AppTheme

internal class BannerButtonLambda(
    private val banner: Banner,
    private val textColor: Color,
) {
    @Composable
    fun drawButtonContent(scope: RowScope) {
        val title = banner.buttonText
        val style = AppTheme.typography.button
        Text(
            text = title,
            color = textColor,
            style = style,
        )
    }
}
