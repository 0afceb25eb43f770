/*
 * Builds list rows for Jetpack Compose: a row layout with optional leading and trailing slots,
 * title and subtitle text stacks, a wrapper that adds a divider or shadows, and small icon and
 * image pieces to put in the slots. Each text stack records the title's laid-out line count in
 * remembered state through onTextLayout. On the next recomposition it uses that count to cut the
 * subtitle to one line when the title wrapped to two. DefaultListCell makes a row clickable when
 * onClick is given and then adds a chevron by default. The short functions at the end forward to
 * the Default* versions.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.compose.extensions.applyOptions
import app.compose.extensions.conditional
import app.compose.extensions.shadowWithGravity
import app.compose.extensions.VerticalAlignment
import app.core.AppDimens
import app.main.Icons
import app.main.R
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ui.theme.AppTheme
import app.compose.extensions.directionalShadow

@Composable
fun DefaultListCellTitleSubtitleLabel(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    label: (@Composable ColumnScope.() -> Unit)?,
) {
    // Holds the title's line count, not the subtitle's. It starts at 0, so the first pass lets the
    // subtitle use 2 lines. If the title then lays out on 2 lines, this write triggers a
    // recomposition and the subtitle is cut to 1 line.
    var subtitleLineCount by remember { mutableStateOf(0) }

    Column(modifier) {
        // With a label the title is capped at 1 line, so the recorded count stays at most 1 and
        // the subtitle always keeps 2 lines. Without a label the title may take 2 lines.
        Text(
            text = title,
            style = AppTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (label == null) 2 else 1,
            onTextLayout = { subtitleLineCount = it.lineCount },
        )
        // Both null and an empty string skip the subtitle and its spacer, so no stray 5.dp gap is
        // left.
        if (!subtitle.isNullOrEmpty()) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = subtitle,
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (subtitleLineCount >= 2) 1 else 2,
            )
        }
        if (label != null) {
            Spacer(Modifier.height(5.dp))
            // The label runs with this Column as its receiver, so it stacks below the texts.
            label(this)
        }
    }
}

@Composable
fun DefaultListCellTitleWithLabelAndSubtitle(
    modifier: Modifier = Modifier,
    title: String,
    label: (@Composable RowScope.() -> Unit)?,
    subtitle: String? = null,
) {
    // Records the title's line count inside the row. If the title wraps to 2 lines, the subtitle
    // below is cut to 1.
    var labelLineCount by remember { mutableIntStateOf(0) }

    Column(modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight with fill set to false lets the title be narrower than the space left over,
            // so the label sits right after short text. The label is measured without a weight
            // first, so a long title shrinks and ellipsizes instead of pushing the label out.
            Text(
                modifier = Modifier.weight(1f, false),
                text = title,
                style = AppTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                onTextLayout = { labelLineCount = it.lineCount },
            )
            label?.invoke(this)
        }
        if (!subtitle.isNullOrEmpty()) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = subtitle,
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (labelLineCount >= 2) 1 else 2,
            )
        }
    }
}

@Composable
fun ListCellTitleSubtitleAdminLabel(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    isAdmin: Boolean,
) {
    DefaultListCellTitleSubtitleLabel(
        modifier = modifier,
        title = title,
        subtitle = subtitle,
        label = if (isAdmin) {
            { AdminLabel() }
        } else {
            null
        },
    )
}

// Tag that marks a group admin beside the title
@Composable
fun AdminLabel() {
    ZMTag(stringResource(R.string.group_admin), enabled = false)
}

/**
 * A wrapping div of a list cell, which draws a divider below the content.
 *
 * @param content The content of the list cell, usually a [DefaultListCell].
 * @param isInset When false, the divider is indented by the default spacing; when true, it is not indented.
 * @param showBottomShadow Whether to draw a shadow on the bottom part instead of the divider.
 */
@Composable
fun ListCellWithDivider(
    modifier: Modifier = Modifier,
    isInset: Boolean = false,
    showTopShadow: Boolean,
    showBottomShadow: Boolean,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .conditional(showBottomShadow) { directionalShadow(VerticalAlignment.BOTTOM) }
            .conditional(showTopShadow) { directionalShadow(VerticalAlignment.TOP) }
            .background(Color.White),
    ) {
        content()
        // The divider is drawn only when showBottomShadow is false.
        if (!showBottomShadow) {
            // The default indent equals DefaultListCell's default horizontal padding, so the
            // divider starts where the cell content starts.
            Divider(
                color = AppTheme.colors.divider,
                startIndent = if (!isInset) AppDimens.spacing else 0.dp,
            )
        }
    }
}

/**
 * The layout for a list cell.
 *
 * @param leading Composable for content of the left-most part.
 * @param middleContent Composable for content of the middle part.
 * @param trailing Composable for content of the right-most part.
 */
@Composable
fun DefaultListCell(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    clickable: Boolean = (onClick != null),
    leading: (@Composable RowScope.() -> Unit)?,
    middleContent: @Composable RowScope.() -> Unit,
    trailing: (@Composable RowScope.() -> Unit)? =
        if (clickable) {
            { DefaultListCellChevron() }
        } else {
            null
        },
    horizontalPadding: Dp = AppDimens.spacing,
    verticalPadding: Dp = 7.dp,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (clickable) {
                    // clickable comes before padding, so the touch and ripple area covers the
                    // padded edges too.
                    Modifier.clickable { onClick?.invoke() }
                } else {
                    Modifier
                },
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Spacers are added only next to slots that exist, so a missing slot leaves no gap.
        if (leading != null) {
            leading(this)
            Spacer(Modifier.width(15.dp))
        }
        // The middle content gets no weight here. To push the trailing slot to the far edge it
        // must take a weight itself, as DefaultListCellTitleSubtitle does.
        middleContent()
        if (trailing != null) {
            Spacer(Modifier.width(10.dp))
            trailing(this)
        }
    }
}

/**
 * The indicator to denote a checked or unchecked status.
 *
 * @param checked Current checked status.
 * @param enabled Whether this composable is enabled.
 * @param colors The color used for [ZMCheckBox].
 */
@Composable
fun DefaultListCellCheckbox(
    modifier: Modifier = Modifier,
    checked: Boolean,
    enabled: Boolean = true,
    colors: Color = AppTheme.colors.primary,
) {
    // Forwards its arguments by position, with colors passed as the fourth argument.
    ZMCheckBox(modifier, checked, enabled, colors)
}

/**
 * The checkmark icon.
 */
@Composable
fun DefaultListCellCheckmark(
    modifier: Modifier = Modifier,
) {
    // The null contentDescription marks the icon as decorative. The tint recolours the drawable
    // with the theme's primary color.
    Image(
        painter = painterResource(id = Icons.checkmark),
        contentDescription = null,
        modifier = modifier,
        colorFilter = ColorFilter.tint(AppTheme.colors.primary),
    )
}

/**
 * The '>' icon.
 */
@Composable
fun DefaultListCellChevron(
    modifier: Modifier = Modifier,
) {
    Image(
        painter = painterResource(id = Icons.chevron),
        contentDescription = null,
        modifier = modifier,
        colorFilter = ColorFilter.tint(AppTheme.colors.primary),
    )
}

/**
 * The remote image view.
 *
 * @param url The URL.
 */
@Composable
fun DefaultListCellImage(
    modifier: Modifier = Modifier,
    url: String?,
    circle: Boolean = false,
) {
    // The url may be null. applyOptions receives the theme's placeholder resource and the circle
    // flag.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            .data(url)
            .applyOptions(AppTheme.images.placeholderRes, circle)
            .build(),
        contentDescription = null,
        modifier = modifier
            .size(66.dp)
            .clip(AppTheme.shapes.medium),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun RowScope.DefaultListCellTitleSubtitle(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
) {
    var titleLineCount by remember { mutableStateOf(0) }

    // weight(1f) needs the RowScope receiver. It gives the texts all the width left in the row,
    // which pushes a trailing slot to the end edge.
    Column(modifier.weight(1f)) {
        Text(
            text = title,
            style = AppTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            onTextLayout = { titleLineCount = it.lineCount },
        )
        if (!subtitle.isNullOrEmpty()) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = subtitle,
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (titleLineCount >= 2) 1 else 2,
            )
        }
    }
}

@Composable
fun ListCellImage(modifier: Modifier = Modifier, imageUrl: String?, circle: Boolean = false) = DefaultListCellImage(modifier, imageUrl, circle)

/**
 * Takes the same arguments as DefaultListCellTitleSubtitle, but with modifier moved last, so
 * positional calls differ between the two.
 */
@Composable
fun RowScope.ListCellTitleSubtitle(title: String, subtitle: String? = null, modifier: Modifier = Modifier) = DefaultListCellTitleSubtitle(modifier, title, subtitle)

@Composable
fun ListCellChevron(modifier: Modifier = Modifier) = DefaultListCellChevron(modifier)
