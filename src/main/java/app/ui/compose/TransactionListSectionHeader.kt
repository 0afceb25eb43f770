/*
 * Clickable header row for a collapsible transaction section. It holds a thin primary-colored bar,
 * a title that fills the free width, an amount colored by its sign, and a chevron that rotates
 * between 0° and 180° as expanded changes. Tapping anywhere in the row calls toggleExpanded, and
 * the caller owns the expanded state.
 */
package app.ui.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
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
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import ui.theme.AppTheme
import app.main.Icons

@Composable
fun TransactionListSectionHeader(
    title: String,
    amount: Double,
    amountString: String,
    expanded: Boolean,
    toggleExpanded: () -> Unit,
) {
    // Animates toward 180f when expanded and back to 0f when collapsed; if expanded flips
    // mid-animation, the chevron turns back from its current angle.
    val chevronRotation = animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "Chevron member card section",
    ).value

    // The IntrinsicSize.Min height lets the bar's fillMaxHeight match the tallest child rather
    // than the parent. Because clickable comes before padding, the padded area can be tapped too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clickable { toggleExpanded() }
            .padding(horizontal = AppDimens.horizontal)
            .padding(vertical = AppDimens.vertical),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .background(
                    color = AppTheme.colors.primary,
                    shape = RoundedCornerShape(50),
                )
                .width(3.dp)
                .fillMaxHeight(),
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = AppTheme.typography.body,
        )

        // Only a strictly positive amount gets the approve color, so zero and negative amounts
        // show red; for example, 0.0 is red.
        Text(
            text = amountString,
            color = if (amount > 0) AppTheme.colors.approve else Color.Red,
            style = AppTheme.typography.body,
        )

        Box(modifier = Modifier.padding(start = 10.dp)) {
            Icon(
                painter = painterResource(Icons.chevron),
                contentDescription = "",
                modifier = Modifier.rotate(chevronRotation),
            )
        }
    }
}
