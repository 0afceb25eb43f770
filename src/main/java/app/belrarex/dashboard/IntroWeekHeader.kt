package app.belrarex.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import app.core.AppDimens
import ui.theme.AppTheme

/**
 * The intro week's title at the top of its dashboard, in the on-primary colour of the header.
 */
@Composable
fun IntroWeekHeader() {
    Box(Modifier.fillMaxWidth().padding(AppDimens.padding)) {
        CompositionLocalProvider(
            LocalContentColor provides AppTheme.colors.onPrimary,
            LocalTextStyle provides AppTheme.typography.headline
        ) {
            ComposableSingletons.titleText()
        }
    }
}
