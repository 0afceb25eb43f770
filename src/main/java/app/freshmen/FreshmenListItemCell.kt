package app.freshmen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.events.Freshman
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellChevron
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellTitleSubtitle
import ui.theme.AppTheme

/**
 * One freshman in a list: round photo, name and subtitle, then a star for a favourite or, when the
 * row is tappable, a chevron.
 */
@Composable
fun FreshmenListItemCell(
    modifier: Modifier = Modifier,
    freshman: Freshman,
    onClick: (() -> Unit)? = null,
) {
    DefaultListCell(
        modifier = modifier,
        onClick = onClick,
        leading = { DefaultListCellImage(url = freshman.imageUrl, circle = true) },
        middleContent = { DefaultListCellTitleSubtitle(title = freshman.displayName, subtitle = freshman.subtitle) },
        trailing = when {
            freshman.favorite -> { { Icon(Icons.Filled.Star, contentDescription = null, tint = AppTheme.colors.primary) } }
            onClick != null -> { { DefaultListCellChevron() } }
            else -> null
        },
    )
}
