/*
 * Wraps the section header, empty-list text and load-more view as composable lambdas typed for a
 * lazy-list item or animated-visibility slot.
 */
package app.events.checkin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object CheckInComposables {
    val iconLambda: @Composable LazyItemScope.() -> Unit = { renderIcon() }
    val animatedLambda: @Composable AnimatedVisibilityScope.() -> Unit = { renderAnimated() }
    val labelLambda: @Composable LazyItemScope.() -> Unit = { renderLabel() }
}
