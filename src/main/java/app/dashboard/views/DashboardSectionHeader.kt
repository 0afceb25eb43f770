/*
 * Draws a dashboard section header: a rounded accent bar, a title that fills the remaining width,
 * and an optional tappable icon-and-label action. The title comes from the structure item and
 * falls back to defaultTitle when that is null. The action row calls onAction when tapped. The
 * color argument sets the content color for text inside the header.
 */
package app.dashboard.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.config.DashboardStructureItem
import app.core.AppDimens
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

@Composable
fun DashboardSectionHeader(
    dashboardStructureItem: DashboardStructureItem,
    defaultTitle: String,
    color: Color = AppTheme.colors.text,
    showAction: Boolean = true,
    onAction: () -> Unit = {},
) {
    // IntrinsicSize.Min makes the row only as tall as its tallest child, so the accent bar's
    // fillMaxHeight matches the title or action height instead of stretching to the parent's
    // maximum.
    Row(Modifier.fillMaxWidth()
        .height(IntrinsicSize.Min)
        .padding(start = AppDimens.horizontalPadding, bottom = AppDimens.headerBottomPadding),
        verticalAlignment = Alignment.CenterVertically) {

        // Text whose style leaves color unspecified picks up this color. The icon is tinted
        // explicitly, so it ignores it.
        CompositionLocalProvider(LocalContentColor provides color) {
            // Accent bar spanning the header height
            Box(
                Modifier.fillMaxHeight()
                    .width(3.dp)
                    .padding(vertical = 5.dp)
                    .background(AppTheme.colors.primary, RoundedCornerShape(50))
            )

            Spacer(Modifier.width(7.dp))

            Text(
                dashboardStructureItem.title ?: defaultTitle,
                modifier = Modifier.weight(1f),
                style = AppTheme.typography.title
            )

            if (showAction) {
                // clip comes before clickable so the ripple follows the small shape. The padding
                // after clickable lies inside the touch area, which enlarges the tappable region.
                Row(Modifier.clip(AppTheme.shapes.small)
                    .clickable { onAction() }
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {

                    // contentDescription is null because the label text next to the icon already
                    // carries the meaning.
                    Image(
                        painterResource(Icons.sectionAction),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(AppTheme.colors.primary)
                    )

                    Spacer(Modifier.width(5.dp))

                    Text(
                        stringResource(StringIds.dashboardSectionAction),
                        textAlign = TextAlign.Center,
                        style = AppTheme.typography.label.copy(baselineShift = BaselineShift(0.2f))
                    )
                }
            }
        }
    }
}
