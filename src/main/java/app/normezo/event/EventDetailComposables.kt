package app.normezo.event

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.main.Icons
import app.main.StringIds
import app.ui.compose.showLoadMoreView
import androidx.compose.foundation.layout.RowScope
import ui.theme.AppTheme

/**
 * Composable content lambdas used by the event detail screen.
 */
object EventDetailComposables {

    /** Hint icon with its content description. */
    val iconContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Icons.hint_icon),
            contentDescription = stringResource(StringIds.content_description_hint_icon)
        )
    }

    /** Loading indicator shown inside an animated visibility block. */
    val visibilityContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        showLoadMoreView()
    }

    /** Text of the retry button. */
    val buttonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(StringIds.button_retry),
            style = AppTheme.typography.button
        )
    }
}
