/*
 * Renders one event as a clickable list row, with a leading image loaded from the event's image
 * URL, its title and subtitle, and a label slot between them. The label slot shows either a
 * registration-status icon or a "full" pill. A tap hands the same event back through onClick, so
 * the caller decides what a tap does.
 */
package app.belrarex.registration

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.main.StringIds
import alnotix.BelraRexEvent
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellTitleWithLabelAndSubtitle
import app.ui.compose.ListCellImage
import ui.theme.AppTheme

/**
 * This composable is stateless: each recomposition reads every value it shows straight from
 * belraRexEvent, and the callback gets that event object rather than an index or id.
 */
@Composable
internal fun BelraRexEventListItemCell(
    modifier: Modifier = Modifier,
    belraRexEvent: BelraRexEvent,
    onClick: (BelraRexEvent) -> Unit
) {
    DefaultListCell(
        modifier = modifier,
        onClick = { onClick(belraRexEvent) },
        leading = {
            ListCellImage(imageUrl = belraRexEvent.imageUrl)
        },
        middleContent = {
            DefaultListCellTitleWithLabelAndSubtitle(
                modifier = Modifier.weight(1f),
                title = belraRexEvent.title,
                label = {
                    val registrationStatus = belraRexEvent.registrationStatus
                    when {
                        // The branches are checked in order, so a non-null registration status
                        // wins even when isFull is true. If the status is null and isFull is
                        // false, the label slot stays empty.
                        registrationStatus != null -> {
                            // With a null contentDescription, accessibility services treat the
                            // icon as decorative and skip it.
                            Image(painter = registrationStatus.getIcon(), contentDescription = null)
                        }
                        belraRexEvent.isFull -> {
                            // Small pill shown when the event has no places left
                            val pillBackground = Modifier
                                .background(
                                    AppTheme.colors.tagBackground,
                                    RoundedCornerShape(4.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp)

                            // The pill text comes from a string resource. Its style starts from
                            // the theme label style and overrides it to 8 sp and weight W900 so it
                            // fits inside the small padded pill.
                            Text(
                                text = stringResource(StringIds.fullLabel),
                                modifier = pillBackground,
                                color = AppTheme.colors.onTagBackground,
                                style = AppTheme.typography.label.copy(
                                    fontSize = 8.sp,
                                    fontWeight = FontWeight.W900
                                )
                            )
                        }
                    }
                },
                subtitle = belraRexEvent.subtitle
            )
        },
    )
}
