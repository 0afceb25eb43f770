/*
 * Draws the theme's app bar logo across the full width, with its height set by the image's own
 * proportions.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.main.StringIds
import ui.theme.AppTheme

@Composable
fun AppBarLogo() {
    // The painter is needed twice: once to draw the image and once to read its intrinsic size for
    // the ratio.
    val painter = painterResource(AppTheme.images.appBarLogoRes)
    // Full width, height following the logo's intrinsic width/height ratio
    Image(
        painter = painter,
        contentDescription = stringResource(StringIds.appLogoDescription),
        modifier = Modifier.fillMaxWidth().aspectRatio(painter.intrinsicSize.width / painter.intrinsicSize.height),
    )
}
