/*
 * Renders each row of a reaction list as a tappable cell showing the member's avatar, display name
 * and subtitle. Rows come from the base list view's items, which are cast to LikeItem, so only
 * LikeItem entries may be placed there. When showReactionTypes is set, a small circular badge with
 * the reaction's icon and colour is overlaid on the bottom-end corner of the avatar. The final row
 * alone gets a bottom shadow, so the list ends with a shadow under its last entry.
 */
package app.screens.likes

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.bulletin2.ReactionType
import app.compose.extensions.conditional
import app.compose.extensions.shadowWithGravity
import app.compose.extensions.VerticalAlignment
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellImage
import app.ui.compose.DefaultListCellImage
import app.ui.compose.ListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ZMIcon
import app.ui.compose.verticalSpacer
import nl.fentevex.base.screens.base.BaseListScreenView
import app.ui.compose.DefaultListCellTitleSubtitle

class LikesScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val showReactionTypes: Boolean
) :
    BaseListScreenView<Any>(context, lifecycleOwner) {

    @Composable
    override fun renderItem(index: Int) {
        // Any other element type fails here with ClassCastException when the row is composed.
        val item = items[index] as LikeItem
        // lastIndex is size minus one, so with three items only index 2 is last; that row gets
        // both the column shadow and the divider cell's bottom shadow.
        val isLast = index == items.lastIndex
        
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .conditional(isLast) {
                    shadowWithGravity(VerticalAlignment.BOTTOM)
                }
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ListCellWithDivider(
                showTopShadow = false,
                showBottomShadow = isLast
            ) {
                DefaultListCell(
                    onClick = { onItemClicked(item) },
                    leading = {
                        Box(contentAlignment = Alignment.Center) {
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                DefaultListCellImage(url = item.userSummary.imageUrl)
                                // The 3.5dp spacer grows the box by exactly the badge's bottom
                                // padding, so the 24dp circle's lower edge lines up with the
                                // avatar's lower edge rather than the box's.
                                if (showReactionTypes) {
                                    verticalSpacer(height = 3.5.dp)
                                }
                            }
                            if (showReactionTypes) {
                                reactionTypeIndicator(
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(horizontal = 7.dp, vertical = 3.5.dp),
                                    reactionType = item.type
                                )
                            }
                        }
                    },
                    middleContent = { DefaultListCellTitleSubtitle(title = item.userSummary.displayName, subtitle = item.userSummary.subtitle) }
                )
            }
        }
    }

    @Composable
    private fun reactionTypeIndicator(modifier: Modifier = Modifier, reactionType: ReactionType) {
        Box(
            modifier = modifier
                .size(24.dp)
                .background(color = Color(0xFFF3F3F3), shape = CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon fills the 24dp circle, taking its drawable and tint from the reaction type,
            // and sits over the light grey disc drawn by the background.
            ZMIcon(
                modifier = Modifier.fillMaxSize(),
                drawableResId = reactionType.iconResId,
                tintColor = reactionType.resolveColor()
            )
        }
    }
}
