package app.events.views

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import app.ui.compose.ListCellChevron

/**
 * An object, so every event cell reuses one lambda instance.
 */
object ComposableSingletons {
    // Trailing content of an event list cell: a chevron.
    val lambda1: @Composable RowScope.() -> Unit = {
        ListCellChevron()
    }
}
