/*
 * Draws the swipe-refresh indicator for the given state, with the trigger distance set to the
 * passed width, scaling enabled, and a 20dp offset while refreshing.
 */
package dashboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.SwipeRefreshState

object SliderContentLambda {
    @Composable
    fun drawSlider(state: SwipeRefreshState, widthDp: Dp) {
        SwipeRefreshIndicator(
            state = state,
            refreshTriggerDistance = widthDp,
            scale = true,
            refreshingOffset = 20.dp,
        )
    }
}
