package app.events.checkin

import androidx.compose.runtime.Composable
import app.ui.compose.ZMLazyListLoadMoreView

/**
 * Content of the animated visibility area.
 */
@Composable
internal fun renderAnimated() =
    ZMLazyListLoadMoreView()
