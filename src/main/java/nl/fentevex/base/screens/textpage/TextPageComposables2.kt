/*
 * Supplies a composable lambda that draws the swipe-refresh indicator for a given refresh state
 * and trigger distance, with scaling turned on.
 */
package nl.fentevex.base.screens.textpage

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.SwipeRefreshState

object TextPageComposables2 {
    val textPageLambda: @Composable (SwipeRefreshState, Dp) -> Unit = { state, distance ->
        SwipeRefreshIndicator(state, distance, scale = true)
    }
}
