package app.belrarex.pending

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared button content of the registration pending screen.
 */
internal object BelraRexPendingSingletons {
    /**
     * One instance held in an object, so the button content keeps the same identity on every
     * recomposition.
     */
    val cachedLambda1: @Composable RowScope.() -> Unit = { ButtonIconLambda.drawIcon(this) }
}
