/*
 * Renders the groups of a user profile as a vertical run of divided list cells, or an empty-state
 * text when the profile has none. Each entry of user.ixvarioItems becomes one cell that shows its
 * image, heading, subtitle and admin flag, and tapping a cell passes that entry to the optional
 * callback.
 */
package app.member

import ixvario.screen.IxvarioItem
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ixvario.model.UserProfile
import app.ui.compose.EmptyText
import app.ui.compose.ListCellImage
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellTitleSubtitleAdminLabel
import app.ui.compose.ListCellWithDivider
import app.ui.compose.DefaultListCellImage

/**
 * Groups section for member detail screen.
 * Shows list of groups or empty text if no groups.
 */
@Composable
fun MemberDetailGroupsSection(
	modifier: Modifier = Modifier,
	user: UserProfile,
	onItemClick: ((IxvarioItem) -> Unit)? = null
) {
	if (user.ixvarioItems.isNotEmpty()) {
		repeat(user.ixvarioItems.size) { i ->
			val item = user.ixvarioItems[i]
			// Only the first entry gets a top shadow and only the last gets a bottom shadow, so a
			// one-item list gets both. Entries are compared by equality, so a duplicate equal to
			// the first or last entry also gets that shadow.
			ListCellWithDivider(
				modifier = modifier,
				showTopShadow = remember(item, user.ixvarioItems.toList()) { item == user.ixvarioItems.first() },
				showBottomShadow = remember(item, user.ixvarioItems.toList()) { item == user.ixvarioItems.last() }
			) {
				// With no callback, onClick stays null. Otherwise the per-item lambda is
				// remembered against the callback and the item.
				DefaultListCell(
					leading = { DefaultListCellImage(url = item.imageUri) },
					middleContent = {
						ListCellTitleSubtitleAdminLabel(
							title = item.heading,
							subtitle = item.subtitle,
							isAdmin = item.isGroupAdmin,
							modifier = Modifier.weight(1f)
						)
					},
					onClick = onItemClick?.let { onClick -> remember(onClick, item) { { onClick(item) } } }
				)
			}
		}
	} else {
		EmptyText(modifier.fillMaxWidth())
	}
}
