package app.events.checkin

import androidx.compose.runtime.Composable
import app.ui.compose.LoadingIndicator

/**
 * Content of the animated visibility area.
 */
@Composable
internal fun renderAnimated() =
    LoadingIndicator()
