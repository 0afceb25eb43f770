/*
 * Wraps the three summary composables as lambdas so they can be passed as slot content; the button
 * lambda uses with() to reach the RowScope extension.
 */
package photoalbum.summary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object SummaryScreenComposables {
    val iconComposable: (@Composable () -> Unit) = {SummaryIconComposable.content()}
    val titleComposable: (@Composable () -> Unit) = {SummaryTitleComposable.content()}
    val buttonComposable: (@Composable RowScope.() -> Unit) = {with(SummaryButtonComposable) {content()}}
}
