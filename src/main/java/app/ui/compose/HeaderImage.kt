package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ui.theme.AppTheme

/**
 * The theme's logo, large, above the text of a full-screen message.
 */
@Composable
fun HeaderImage(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(AppTheme.images.appBarLogoRes),
        contentDescription = null,
        modifier = modifier.height(120.dp)
    )
}
