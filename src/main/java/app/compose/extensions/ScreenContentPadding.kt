package app.compose.extensions

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import app.core.AppDimens

/**
 * The padding between a screen's edges and its content.
 */
fun Modifier.screenContentPadding(): Modifier =
    padding(horizontal = AppDimens.screenPaddingHorizontal, vertical = AppDimens.screenPaddingVertical)
