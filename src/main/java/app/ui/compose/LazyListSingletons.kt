/*
 * Holds shared composable lambdas, each of which only calls showEmptyView or showLoadMoreView, so
 * one instance of each can be reused.
 */
package app.ui.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal object LazyListSingletons {
    private val lambda1: @Composable (() -> Unit) = { showEmptyView() }
    private val lambda2: @Composable (() -> Unit) = { showLoadMoreView() }
    val lambda3: @Composable () -> Unit = { showEmptyView() }
    val lambda4: @Composable () -> Unit = { showLoadMoreView() }
    val lambda5: @Composable () -> Unit = { showEmptyView() }
    val lambda6: @Composable () -> Unit = { showEmptyView() }
    /**
     * This variant takes an AnimatedVisibilityScope receiver, so it fits AnimatedVisibility
     * content slots, and it ignores that scope.
     */
    val lambda7: @Composable (AnimatedVisibilityScope.() -> Unit) = { showLoadMoreView() }
}
