/*
 * Holds the splash screen's Compose content: a full-screen box painted in the theme's splash
 * background colour with the logo centred. It also offers a variant wrapped in AppTheme, so that
 * the theme's colours resolve when the content is shown.
 */
package app.splash

import ui.theme.provideTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import app.R
import ui.theme.AppTheme

internal object SplashComposables {
    val splashContent: @Composable () -> Unit = {
        Box(
            Modifier
                .fillMaxSize()
                .background(AppTheme.colors.splashBackground),
            contentAlignment = Alignment.TopStart
        ) {
            // The logo's own Center alignment overrides the box's TopStart alignment, and a null
            // content description marks the image as decorative for accessibility services.
            Image(
                painterResource(R.drawable.splash_logo),
                contentDescription = null,
                Modifier
                    .align(Alignment.Center)
            )
        }
    }
    val previewContent: @Composable () -> Unit = {
        AppTheme(content = splashContent)
    }
}
