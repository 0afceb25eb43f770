/*
 * Draws one row of a transaction list: the title on the left, and the amount with an optional
 * trailing icon on the right. A divider follows unless the row is the last item. Passing
 * onItemClick makes the row clickable and, by default, also shows the icon. The numeric amount
 * only picks the text colour, while amountString is what appears on screen, so the caller must
 * keep the two consistent.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.main.Icons
import ui.theme.AppTheme

/**
 * The default for showIcon is computed from onItemClick. A click handler therefore shows the icon,
 * and a null handler hides it, unless the caller passes showIcon explicitly.
 */
@Composable
fun TransactionListItem(
    title: String,
    amount: Double,
    amountString: String,
    isLastItem: Boolean,
    onItemClick: (() -> Unit)? = null,
    showIcon: Boolean = onItemClick != null
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // clickable is placed before padding, so the touch target includes the padded area. With a
        // null onItemClick, the empty Modifier leaves the row non-interactive.
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onItemClick != null) Modifier.clickable(onClick = onItemClick) else Modifier)
                .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title whatever width remains after the amount group and the
            // spacer are measured, so a long title yields space rather than the amount.
            Box(Modifier.weight(1f)) {
                //Title
                Text(title, overflow = TextOverflow.Ellipsis, style = AppTheme.typography.body)
            }
            // This spacer keeps at least one horizontal padding between the title and the amount,
            // even when the title fills its space.
            Spacer(Modifier.width(AppDimens.horizontalPadding))

            // Only a strictly positive amount gets the primary colour. For example, 12.5 is
            // tinted, while 0 or -3 use Color.Unspecified and fall back to the text style's
            // colour.
            Row(verticalAlignment = Alignment.CenterVertically) {
                //Amount
                Text(
                    amountString,
                    color = if (amount > 0) AppTheme.colors.primary else Color.Unspecified,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTheme.typography.amount
                )
                //Trailing icon
                if (showIcon) {
                    // The 10dp gap is added only together with the icon, so a row without an icon
                    // has no trailing space after the amount.
                    Spacer(Modifier.width(10.dp))
                    // contentDescription is null, so accessibility services treat the chevron as
                    // decoration.
                    Image(
                        painter = painterResource(Icons.trailingIcon),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(AppTheme.colors.iconTint)
                    )
                }
            }
        }

        // The divider starts at the same inset as the title. It is left out after the last item,
        // so the list does not end with a line.
        if (!isLastItem)
            Divider(
                startIndent = AppDimens.horizontalPadding
            )
    }
}
