/*
 * Draws a pill-shaped chip: a row holding a text label and an optional tinted icon, on a clipped,
 * shadowed background. The click handling is attached only to the icon, not the whole row. So when
 * iconRes is null, the chip has no clickable area and onClick is never invoked.
 */
package app.ui.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.compose.extensions.clickableRipple
import app.compose.extensions.drawColoredShadow
import app.main.Icons
import ui.theme.AppTheme

@Composable
fun ZMChip(
    modifier: Modifier = Modifier,
    title: String,
    @DrawableRes iconRes: Int? = Icons.chipDefault,
    onClick: (() -> Unit)?,
    backgroundColor: Color = AppTheme.colors.chipBackground,
    contentColor: Color = AppTheme.colors.chipContent,
) {
    // 50 is a percentage of the smaller side, which makes both ends fully round.
    val shape = RoundedCornerShape(50)
    // Clipping comes first so the background stays inside the pill shape. Padding comes last, so
    // it insets the label and icon within the colored area instead of around it.
    val chipModifier = modifier
        .clip(shape)
        .drawColoredShadow()
        .background(backgroundColor)
        .padding(
            horizontal = 15.dp,
            vertical = 4.dp
        )

    Row(
        modifier = chipModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = AppTheme.typography.chipLabel,
            color = contentColor
        )
        if (iconRes != null) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.clickableRipple(false) {
                    // A null onClick leaves the icon's click handling in place but makes a tap do
                    // nothing.
                    onClick?.invoke()
                },
                colorFilter = ColorFilter.tint(contentColor)
            )
        }
    }
}
