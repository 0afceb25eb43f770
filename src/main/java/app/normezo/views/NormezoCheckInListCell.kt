/*
 * Draws a full-width, rounded, shadowed card that the caller fills with content and that always
 * ends in a status row. The caller's content goes first in the column, followed by a row with an
 * icon and a label chosen by isCheckedIn. isCompact only removes the top gap above the card, and
 * enabled switches click handling on or off without changing how the card looks.
 */
package app.normezo.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.extensions.drawColoredShadow
import app.core.AppDimens
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

/**
 * Compact cells get no top gap and others get 10.dp above the card; the icon has no content
 * description because the label beside it states the same status.
 */
@Composable
fun NormezoCheckInListCell(
    modifier: Modifier = Modifier,
    isCheckedIn: Boolean,
    isCompact: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here. The horizontal padding comes before the shadow and background,
    // so the card is inset from the screen edges. Clipping comes before clickable, so the press
    // ripple stays inside the rounded card. The final 11.dp vertical padding lies inside the
    // clickable area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = AppDimens.horizontalPadding())
            .padding(
                top = if (isCompact)
                    0.dp else 10.dp
            )
            .drawColoredShadow(
                alpha = 0.07f,
                borderRadius = AppTheme.shapes.defaultCornerRadius,
                shadowRadius = 4.dp,
                offsetY = 10.dp
            )
            .background(AppTheme.colors.surface, AppTheme.shapes.card)
            .clip(AppTheme.shapes.card)
            .clickable(enabled = enabled) { onClick() }
            .padding(vertical = 11.dp),
        content = {
            content()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppDimens.horizontalPadding())
                    .padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                content = {
                    Image(painterResource(if (isCheckedIn) Icons.checkedIn else Icons.notCheckedIn),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp))
                    Text(
                        stringResource(if (isCheckedIn) StringIds.checkedIn else StringIds.notCheckedIn),
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                }
            )
        }
    )
}
