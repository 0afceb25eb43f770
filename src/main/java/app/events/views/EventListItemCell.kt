/*
 * Draws one event as a list row, with its image on the left, its title and subtitle in the middle,
 * an optional status badge beside the title, and an optional chevron on the right. The caller's
 * event-typed click handler is wrapped into a no-argument callback that passes this row's event.
 * The badge is picked by precedence: a registration-status icon first, otherwise a checked-in
 * icon, otherwise a "full" tag, otherwise nothing.
 */
package app.events.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.events.NormezoEvent
import app.main.Icons
import app.main.StringIds
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellTitleWithLabelAndSubtitle
import app.ui.compose.ListCellChevron
import app.ui.compose.ListCellImage
import ui.theme.AppTheme
import app.ui.compose.DefaultListCellChevron

/**
 * The highlighted default follows whether onClick was given, and it alone decides the trailing
 * chevron, so clickable rows get a chevron unless the caller overrides it.
 */
@Composable
fun NormezoEventListItemCell(
    modifier: Modifier = Modifier,
    normezoEvent: NormezoEvent,
    showStatus: Boolean = true,
    onClick: ((NormezoEvent) -> Unit)? = null,
    highlighted: Boolean = onClick != null,
) {
    // Keying remember on both onClick and the event keeps the same wrapper lambda across
    // recompositions and builds a new one only when either changes; with no onClick the cell
    // receives null.
    DefaultListCell(
        modifier = modifier,
        onClick = if (onClick != null) remember(onClick, normezoEvent) { { onClick(normezoEvent) } } else null,
        leading = {
            ListCellImage(
                imageUrl = normezoEvent.imageUrl,
            )
        },
        middleContent = {
            DefaultListCellTitleWithLabelAndSubtitle(
                modifier = Modifier.weight(1f),
                title = normezoEvent.title,
                label = {
                    if (showStatus) {
                        // Image returns Unit, which is non-null, so the run branch runs only when
                        // registrationStatus is null; an event with a status that is also checked
                        // in shows just the status icon.
                        normezoEvent.registrationStatus?.let { status ->
                            Image(painter = status.icon, contentDescription = null)
                        } ?: run {
                            // The checked-in icon wins over the full tag, so a full event the user
                            // is checked into shows the check icon.
                            if (normezoEvent.checkedIn) {
                                Image(painter = painterResource(Icons.CircleEmptyCheckIcon), contentDescription = null)
                            } else if (normezoEvent.isFull) {
                                // Background is applied before padding, so the rounded
                                // primary-coloured fill spans the 8dp by 4dp padding around the
                                // text.
                                Text(
                                    text = stringResource(StringIds.full),
                                    modifier = Modifier
                                        .background(AppTheme.colors.primary, RoundedCornerShape(4.dp))
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = AppTheme.colors.onPrimary,
                                    style = AppTheme.typography.caption.copy(
                                        fontSize = 8.sp,
                                        fontWeight = FontWeight.W900,
                                    ),
                                )
                            }
                        }
                    }
                },
                subtitle = normezoEvent.subtitle,
            )
        },
        trailing = if (highlighted) { { DefaultListCellChevron() } } else null,
    )
}
