package app.events.checkin

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.compose.EmptyText
import app.core.AppDimens
import app.main.StringIds
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier

/**
 * Label area composable: Shows the explanatory text label.
 */
@Composable
internal fun renderLabel() =
    EmptyText(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppDimens.screenPadding, vertical = AppDimens.spacing),
        text = stringResource(StringIds.checkInListEmpty)
    )
