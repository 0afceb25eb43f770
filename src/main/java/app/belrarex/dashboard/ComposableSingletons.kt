/*
 * Holds composable lambdas that are created once and reused: the dashboard title text and the
 * swipe-refresh indicator.
 */
package app.belrarex.dashboard

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.core.AppConfig
import app.main.StringIds
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.SwipeRefreshState

object ComposableSingletons {
    // Text from the theme, falling back to the bundled string resource
    val titleText: @Composable () -> Unit = {
        Text(AppConfig.currentUserSettings.getString { belraRexTitle } ?: stringResource(StringIds.belraRexTitle))
    }

    /**
     * The indicator scales while it is pulled and rests 20 dp from the top while refreshing.
     */
    val refreshIndicator: @Composable (SwipeRefreshState, Dp) -> Unit = { state, refreshTrigger ->
        SwipeRefreshIndicator(state, refreshTrigger, scale = true, refreshingOffset = 20.dp)
    }
}
