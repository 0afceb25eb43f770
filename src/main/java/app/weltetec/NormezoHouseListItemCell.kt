/*
 * Renders one guest house as a list row. The image sits on the left, and the title and subtitle
 * sit in the middle with an optional status label and a favorite icon. A chevron appears on the
 * right when the row is clickable. A click hands the house back to the caller's callback.
 */
package app.weltetec

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.main.StringIds
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellTitleWithLabelAndSubtitle
import app.ui.compose.DefaultListCellImage
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import app.main.Icons
import ui.theme.AppTheme
import app.events.GuestHouse
import app.ui.compose.ListCellImage

/**
 * clickable defaults to onClick != null and decides only whether the trailing chevron is shown;
 * the click handler itself comes from onClick alone.
 */
@Composable
internal fun NormezoHouseListItemCell(
    modifier: Modifier = Modifier,
    normezoHouse: GuestHouse,
    onClick: ((GuestHouse) -> Unit)? = null,
    clickable: Boolean = onClick != null
) {
    DefaultListCell(
        leading = {
            ListCellImage(
                imageUrl = normezoHouse.imageUrl
            )
        },
        middleContent = {
            DefaultListCellTitleWithLabelAndSubtitle(
                title = normezoHouse.title,
                subtitle = normezoHouse.subtitle,
                modifier = Modifier
                    .weight(1f),
                label = {
                    if (normezoHouse.full) {
                        // Shown only when normezoHouse.full is true, as a small bold pill in the
                        // primary color placed before the favorite icon.
                        Text(
                            text = stringResource(StringIds.normezoHouseLabel),
                            modifier = Modifier
                                .background(color = AppTheme.colors.primary, shape = RoundedCornerShape(4.dp))
                                .padding(
                                    horizontal = 8.dp,
                                    vertical = 4.dp
                                ),
                            color = AppTheme.colors.onPrimary,
                            style = AppTheme.typography.label.copy(fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        )
                    }
                    FavoriteIcon(isFavorite = normezoHouse.isFavorite)
                }
            )
        },
        modifier = modifier,
        onClick = onClick?.let { remember(it, normezoHouse) { {
            // The wrapper is remembered with the callback and the house as keys. A new lambda is
            // made only when either changes; otherwise DefaultListCell gets the same instance
            // across recompositions.
            it(normezoHouse)
        } } },
        trailing = if (clickable) HouseListItemComposables.contentView else null
    )
}

/** The house's favorite mark: filled when it is a favorite, outlined otherwise. */
@Composable
private fun FavoriteIcon(isFavorite: Boolean) = Image(
    painter = painterResource(if (isFavorite) Icons.favoriteFilled else Icons.favoriteOutline),
    contentDescription = null,
    colorFilter = ColorFilter.tint(AppTheme.colors.primary)
)
