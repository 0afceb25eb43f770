/*
 * Holds the dashboard's composable lambdas as object properties, so every read returns the same
 * lambda instance. Each one only forwards to the matching slider, title or button content object.
 */
package dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.google.accompanist.swiperefresh.SwipeRefreshState

object DashboardSingletons {
    val sliderLambda: @Composable (SwipeRefreshState, Dp) -> Unit = { state, widthDp ->
        SliderContentLambda.drawSlider(state, widthDp)
    }

    val textLambda: @Composable () -> Unit = {
        TextContentLambda.drawText()
    }

    val buttonLambda: @Composable RowScope.() -> Unit = {
        ButtonContentLambda.drawButton(this)
    }
}
