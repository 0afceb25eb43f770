/*
 * Builds the splash screen as Compose lambdas. A private lambda sets the status bar icons, fills
 * the screen with the theme surface color and centers a column holding the launch image, a
 * headline and a body line. The public bodyContent lambda passes that lambda as content to
 * provideTheme, so the screen is always drawn inside that call.
 */
package app.splash2

import ui.theme.provideTheme
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ui.compose.statusBarColor
import nl.fentevex.vindicat.R
import ui.theme.AppTheme

/**
 * As object properties, both lambdas are created once, and the same instances are reused by every
 * caller.
 */
object SplashComposables {
    private val splashContent: @Composable () -> Unit = {
        statusBarColor(
            darkIcons = AppTheme.colors.statusBarIconsDark
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = AppTheme.colors.surface)
        ) {
            // The column is centered twice: align places it in the middle of the box, and
            // Arrangement.Center centers its children vertically within it; the 50dp padding keeps
            // them off the screen edges.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(50.dp)
            ) {
                // A null description marks the image as decorative, so accessibility services skip
                // it.
                Image(
                    painter = painterResource(id = R.drawable.launch),
                    contentDescription = null
                )

                Spacer(modifier = Modifier.height(40.dp))

                // Full width plus centered alignment keeps wrapped lines centered rather than
                // left-aligned.
                Text(
                    text = stringResource(id = R.string.onboarding_get_started),
                    modifier = Modifier.fillMaxWidth(),
                    color = AppTheme.colors.onSurface,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.headline
                )

                Spacer(modifier = Modifier.height(15.dp))

                Text(
                    text = stringResource(id = R.string.sign_in),
                    modifier = Modifier.fillMaxWidth(),
                    color = AppTheme.colors.onSurface,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.body
                )
            }
        }
    }

    val bodyContent: @Composable () -> Unit = {
        provideTheme(content = splashContent)
    }
}
