/*
 * Holds two composable lambdas as object properties, created once when the object initializes, so
 * every caller gets the same instance: one draws the scaling pull-to-refresh indicator, the other
 * the order button's text.
 */
package app.photoalbums

import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.stringResource
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.SwipeRefreshState
import androidx.compose.material.Text
import app.main.R

object PhotoAlbumDetailComposables {
    // Pull-to-refresh indicator drawn at the given trigger distance.
    val lambda1: @Composable (SwipeRefreshState, Dp) -> Unit =
        { state, refreshTrigger ->
            SwipeRefreshIndicator(state, refreshTrigger, scale = true)
        }

    // Label of the order button.
    val lambda2: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.order_photos))
        }
}
