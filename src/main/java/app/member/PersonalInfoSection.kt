/*
 * Draws a member's personal info card: a rounded, shadowed column of caller-rendered info rows
 * followed by a wrapping row of social network icon buttons. The caller supplies the row content
 * through personalInfoCell and receives link clicks as URLs through onSocialNetworkLinkClicked.
 * Dividers are placed only between parts that are actually present, so empty lists leave no stray
 * lines. An optional coloured band can sit behind the top of the card.
 */
package app.member

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.ui.compose.FlexRow
import app.core.AppDimens
import app.compose.extensions.drawColoredShadow
import ui.theme.AppTheme
import app.core.Dimens

@Composable
fun PersonalInfoSection(
    personalInfoItems: List<PersonalInfoItem>,
    socialNetworkLinks: List<SocialNetworkLink>,
    showDivider: Boolean,
    onSocialNetworkLinkClicked: (String) -> Unit,
    personalInfoCell: @Composable (PersonalInfoItem) -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // Box stacks its children, so this 60dp band is drawn first and the card column below
        // overlaps it, making the card look as if it starts inside the header colour.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(AppTheme.colors.headerBackground)
            )
        }
        // The shadow is drawn before the background and clip, so the clip limits only what comes
        // after it and the shadow still spreads outside the rounded corners. animateContentSize
        // animates height changes when the number of rows or links changes.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.horizontalPadding)
                .fillMaxWidth()
                .heightIn(min = 100.dp)
                .drawColoredShadow(
                    alpha = 0.07f,
                    borderRadius = 5.dp,
                    offsetY = 4.dp,
                    shadowRadius = 10.dp
                )
                .background(Color.LightGray, RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(5.dp))
                .animateContentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A divider goes before every item except the first, so n items give n - 1 dividers:
            // for example 3 items give 2 dividers and a single item gives none.
            personalInfoItems.forEachIndexed { index, item ->
                if (index != 0) {
                    Divider(
                        modifier = Modifier.padding(
                            horizontal = Dimens.horizontalPadding
                        ),
                        color = AppTheme.colors.divider
                    )
                }
                personalInfoCell(item)
            }
            // Separates the info rows from the icons only when both are present; with no items the
            // icons start right at the top of the card.
            if (personalInfoItems.isNotEmpty() && socialNetworkLinks.isNotEmpty()) {
                Divider(
                    modifier = Modifier.padding(
                        horizontal = Dimens.horizontalPadding
                    ),
                    color = AppTheme.colors.divider
                )
            }
            if (socialNetworkLinks.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .wrapContentSize()
                        .padding(horizontal = 8.dp, vertical = 12.dp)
                ) {
                    // FlexRow is given the icon buttons in list order, so the order from
                    // SocialNetworkLink.buildLinks is the order shown on screen.
                    FlexRow(
                        alignment = Alignment.Start
                    ) {
                        // Every link in the list gets a button, with no filtering on its url; the
                        // url is handed to the callback exactly as stored.
                        socialNetworkLinks.forEach { link ->
                            IconButton(
                                onClick = { onSocialNetworkLinkClicked(link.url) }
                            ) {
                                Icon(
                                    painter = painterResource(link.imageRes),
                                    contentDescription = null,
                                    tint = AppTheme.colors.iconTint
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
