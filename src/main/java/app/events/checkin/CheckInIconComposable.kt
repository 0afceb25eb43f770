package app.events.checkin

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.compose.ListSectionHeader
import app.core.AppDimens
import app.main.StringIds

/**
 * Section header above the check-in list.
 */
@Composable
internal fun renderIcon() =
    ListSectionHeader(
        title = stringResource(StringIds.checkInListHeader),
        padding = AppDimens.spacing * 2
    )
