/*
 * Draws a member detail card header: a full-width row with a thin accent bar at the start, the
 * title, and an optional tinted action icon at the end. MemberDetailCardHeader picks the text and
 * icon colors from the active flag and gives the active background to conditional. It then hands
 * all layout to MemberDetailCardHeaderContent, which can also be called directly with explicit
 * colors. The click listener is wired only to the icon, so when showIcon is false, taps on the
 * header do nothing.
 */
package app.member

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.extensions.clickableRipple
import app.compose.extensions.conditional
import app.core.AppDimens
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

@Composable
fun MemberDetailCardHeader(
    modifier: Modifier = Modifier,
    title: String,
    showIcon: Boolean = false,
    active: Boolean,
    clickListener: () -> Unit = {}
) {

    // This color is read every time, but it only reaches the modifier through the conditional call
    // below.
    val bgColor =  AppTheme.colors.activeBackground
    // An active header uses activeContent for the title so the text contrasts with the active
    // background. An inactive header falls back to the normal text color.
    val textColor =
        if (active) AppTheme.colors.activeContent
        else AppTheme.colors.text

    // The icon follows the same active rule as the text. An inactive icon uses the secondary
    // color, the same color as the accent bar.
    val iconColor =
        if (active) AppTheme.colors.activeContent
        else AppTheme.colors.secondary

    // The background block is chained after the caller's modifier and before the padding added in
    // the content. When it applies, it covers the whole header, including the padded area.
    val cardModifier = modifier.conditional(active) {
        background(bgColor)
    }

    MemberDetailCardHeaderContent(
        modifier = cardModifier,
        title = title,
        showIcon = showIcon,
        textColor = textColor,
        iconColor = iconColor,
        clickListener = clickListener
    )
}

@Composable
fun MemberDetailCardHeaderContent(
    modifier: Modifier = Modifier,
    title: String,
    showIcon: Boolean = false,
    textColor: Color = AppTheme.colors.text,
    iconColor: Color = AppTheme.colors.secondary,
    clickListener: () -> Unit = {}
) {

    // IntrinsicSize.Min sizes the row to its tallest child, the title or the icon. The accent
    // bar's fillMaxHeight then matches that content height instead of the parent's maximum height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(horizontal = AppDimens.horizontalPadding())
            .padding(
                top = AppDimens.verticalPadding(),
                bottom = AppDimens.bottomPadding()
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Rounded accent bar stretched to the height of the row
        Box(
            modifier = Modifier
                .background(
                    AppTheme.colors.secondary,
                    shape = RoundedCornerShape(50)
                )
                .width(3.dp)
                .fillMaxHeight()
        )

        Spacer(Modifier.width(7.dp))

        // The inner row takes the width left after the bar and spacer. SpaceBetween keeps the
        // title at the start and pushes the icon to the far end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            Text(
                text = title,
                color = textColor,
                style = AppTheme.typography.title,
            )


            // This is the only place clickListener is attached. Without the icon, the header has
            // no click target.
            if (showIcon) {

                // The tint replaces the drawable's own colors with iconColor. The ripple radius
                // uses the same 24dp value as the icon size.
                Image(
                    painter = painterResource(id = Icons.cardHeaderAction),
                    contentDescription = stringResource(id = StringIds.cardHeaderActionDescription),
                    modifier = Modifier
                        .size(24.dp)
                        .clickableRipple(
                            radius = 24.dp,
                            enabled = true,
                            onClick = { clickListener() }
                        ),
                    colorFilter = ColorFilter.tint(iconColor)
                )
            }
        }
    }
}
