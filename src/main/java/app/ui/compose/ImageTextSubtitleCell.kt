/*
 * Builds a list row from an optional image, a title with an optional subtitle and an optional
 * trailing indicator by filling the slots of DefaultListCell. ImageTextSubtitleCellWithDivider
 * puts the same row inside ListCellWithDivider. It passes on only some parameters, so its rows
 * keep the default clickable rule, image size and spacing.
 */
package app.ui.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.core.AppDimens

/**
 * The clickable flag defaults to whether onClick is set, but it can be set on its own. It only
 * decides whether a chevron appears, because onClick goes to DefaultListCell unchanged.
 */
@Composable
fun ImageTextSubtitleCell(
    modifier: Modifier = Modifier,
    image: String?,
    title: String,
    checked: Boolean = false,
    showCheckmark: Boolean = false,
    subtitle: String? = null,
    hideImage: Boolean = false,
    onClick: (() -> Unit)? = null,
    clickable: Boolean = onClick != null,
    imageSize: Dp = AppDimens.listImageSize,
    spacing: Dp = 7.dp,
) {
    // A chevron takes priority. For example, clickable=true, checked=false gives a chevron, and
    // checked=true, showCheckmark=true gives a checkmark. But checked=true with
    // showCheckmark=false gives no indicator, even when the row is clickable.
    val indicatorContent: (@Composable RowScope.() -> Unit)? = when {
        clickable && !checked -> ({ DefaultListCellChevron() })
        checked && showCheckmark -> ({ DefaultListCellCheckmark() })
        else -> null
    }

    DefaultListCell(
        modifier = modifier,
        onClick = onClick,
        leading = if (hideImage) null else {
            {
                DefaultListCellImage(
                    modifier = Modifier.size(imageSize),
                    url = image
                )
            }
        },
        middleContent = {
            ListCellTitleSubtitle(
                title = title,
                subtitle = subtitle
            )
        },
        trailing = indicatorContent,
        verticalPadding = spacing,
    )
}

/**
 * The hasDivider flag maps to isInset, and hasTopDivider and hasBottomDivider map to top and
 * bottom shadows. The modifier goes to the inner cell, not to the wrapper.
 */
@Composable
fun ImageTextSubtitleCellWithDivider(
    modifier: Modifier = Modifier,
    hasDivider: Boolean,
    image: String? = null,
    title: String,
    checked: Boolean = false,
    showCheckmark: Boolean = false,
    subtitle: String? = null,
    hasTopDivider: Boolean = false,
    hasBottomDivider: Boolean = false,
    hideImage: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    ListCellWithDivider(
        isInset = hasDivider,
        showTopShadow = hasTopDivider,
        showBottomShadow = hasBottomDivider,
        content = {
            ImageTextSubtitleCell(
                modifier = modifier,
                image = image,
                title = title,
                checked = checked,
                showCheckmark = showCheckmark,
                subtitle = subtitle,
                hideImage = hideImage,
                onClick = onClick
            )
        }
    )
}
