/*
 * Fixed composable lambdas for an information page: a scaling swipe-refresh indicator, a
 * full-width empty-list row, a load-more view, and icon and text contents for buttons. Each one is
 * a val on a singleton object, so it is built once, and every caller gets the same lambda instance
 * on every use.
 */
package ixvario.detail.information

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import app.ui.compose.EmptyText
import app.ui.compose.showLoadMoreView
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.SwipeRefreshState
import app.main.Icons
import app.main.StringIds

internal object InformationPageSingletons {
    /**
     * With scale = true, the indicator grows and shrinks as it is pulled in and out.
     */
    val sliderLambda: @Composable (SwipeRefreshState, Dp) -> Unit = { state, refreshTriggerDistance -> SwipeRefreshIndicator(state = state, refreshTriggerDistance = refreshTriggerDistance, scale = true) }
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
     */
    val itemLambda: @Composable LazyItemScope.() -> Unit = { EmptyText(modifier = Modifier.fillMaxWidth(), text = stringResource(StringIds.emptyText)) }
    val visibilityLambda: @Composable AnimatedVisibilityScope.() -> Unit = { showLoadMoreView() }
    /**
     * The info icon; iconButtonLambda below draws the close icon instead.
     */
    val iconLambda: @Composable () -> Unit = { Icon(painter = painterResource(Icons.infoIcon), contentDescription = stringResource(StringIds.infoIconDescription)) }
    val textLambda: @Composable () -> Unit = { Text(text = stringResource(StringIds.primaryButtonText)) }
    val iconButtonLambda: @Composable () -> Unit = { Icon(painter = painterResource(Icons.closeIcon), contentDescription = stringResource(StringIds.closeIconDescription)) }
    /**
     * The RowScope receiver matches a button's content slot, unlike textLambda, which takes no
     * receiver.
     */
    val buttonLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(StringIds.secondaryButtonText)) }
}
