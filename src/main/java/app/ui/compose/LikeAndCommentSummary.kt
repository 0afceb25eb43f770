/*
 * Renders a post's engagement block: a counts row with either a plain like count or per-reaction
 * chips (chosen by showReactionSummary) plus the comment count, then a divider, then an action row
 * with a like/reaction button and a comment button. Clicks go straight to the caller's callbacks.
 * Reactions go through onReact, which must call its onComplete lambda to clear the local pressed
 * flag that blocks repeat taps. In the reactions variant a long press opens a popup of every
 * ReactionType, placed using the action row's window bounds captured by onGloballyPositioned. The
 * popup's visibility is the one MutableState handed down to a child.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import app.bulletin2.ReactionCounts
import app.bulletin2.ReactionType
import app.compose.extensions.horizontalEndFade
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

@Composable
internal fun LikeAndCommentSummary(
    modifier: Modifier,
    showReactionSummary: Boolean,
    reactionCounts: ReactionCounts,
    commentCount: Int,
    selectedReaction: ReactionType?,
    onReact: (newReaction: ReactionType?, onComplete: () -> Unit) -> Unit,
    onReactionsClicked: () -> Unit,
    onCommentClicked: (fromComments: Boolean) -> Unit,
) {
    // True from the moment a reaction request is sent until its onComplete runs. While it is set,
    // the like button is disabled and dimmed, popup picks are ignored and a long press does not
    // open the popup. If onComplete is never called, it stays true while this composable remains
    // in the composition.
    var pressed by remember { mutableStateOf(false) }
    // Window-space bounds of the action row, rewritten on each layout pass by
    // onActionRowPositioned and read by the popup's position provider; it is Rect.Zero until the
    // first layout.
    var popOverBounds by remember { mutableStateOf(Rect.Zero) }
    // Pixel size of the action row; its width limits how far right the popup may start.
    var popOverAnchorSize by remember { mutableStateOf(IntSize.Zero) }
    // Held as a MutableState object rather than a delegated var, so ReactionsPopup can close
    // itself on dismiss by writing to it.
    val showPopOver = remember { mutableStateOf(false) }

    // Handles a pick from the popup. It closes the popup first, then sends null if the picked
    // reaction is already selected, so a second tap removes it; otherwise it sends the picked
    // reaction. With X selected, tapping X sends null and tapping Y sends Y.
    val reactionPressed: (ReactionType) -> Unit = { reaction ->
        if (!pressed) {
            showPopOver.value = false
            pressed = true
            onReact(
                if (selectedReaction == reaction) null else reaction,
                { pressed = false },
            )
        }
    }
    // Takes bounds and size from the same coordinates, so the popup position comes from one
    // consistent layout pass.
    val onActionRowPositioned: (LayoutCoordinates) -> Unit = { coordinates ->
        popOverBounds = coordinates.boundsInWindow()
        popOverAnchorSize = coordinates.size
    }
    // Tap on the like button. It passes ReactionType.fromFlag true when nothing is selected and
    // false when something is, so the value sent depends only on whether a reaction exists, not on
    // which one.
    val onToggle: () -> Unit = {
        if (!pressed) {
            pressed = true
            onReact(
                ReactionType.fromFlag(selectedReaction == null),
                { pressed = false },
            )
        }
    }
    // Also skipped while a request is in flight, so the popup cannot reopen before onComplete has
    // run.
    val onLongPress: () -> Unit = {
        if (showReactionSummary && !pressed) {
            showPopOver.value = true
        }
    }

    Column(modifier = modifier) {
        // Summary counts row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Either summary takes the remaining width via weight, leaving the comment count at
            // its natural width at the end of the row; the plain variant shows only
            // reactionCounts.like.
            if (showReactionSummary) {
                ReactionsSummary(
                    modifier = Modifier.weight(1f),
                    reactionCounts = reactionCounts,
                    onClick = onReactionsClicked,
                )
            } else {
                LikeSummary(
                    modifier = Modifier.weight(1f),
                    count = reactionCounts.like,
                    onClick = onReactionsClicked,
                )
            }

            horizontalSpacer(10.dp)

            // Comment count summary; a click opens the comments without the comment action.
            Row(
                modifier = Modifier
                    .clip(AppTheme.shapes.medium)
                    .clickable { onCommentClicked(false) }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(Icons.comment),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    colorFilter = ColorFilter.tint(AppTheme.colors.inactive),
                )
                horizontalSpacer(5.dp)
                Box(contentAlignment = Alignment.Center) {
                    val commentText = commentCount.toString()
                    Text(
                        text = commentText,
                        style = AppTheme.typography.small,
                    )
                }
            }
        }

        Divider(color = AppTheme.colors.divider)

        // Reaction popup — only rendered for the reactions variant.
        // The standard variant renders no popup, so long-press is a silent no-op
        // (showPopOver is never set to true by onLongClick).
        if (showReactionSummary) {
            // Its content is drawn in a separate popup window placed by its position provider, not
            // in this Column's flow; while hidden, nothing of it is composed.
            ReactionsPopup(
                showPopOver,
                selectedReaction,
                popOverBounds,
                popOverAnchorSize,
                reactionPressed,
            )
        }

        // Action buttons row; its position and size anchor the reaction popup.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { onActionRowPositioned(it) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives this Box all the width the comment button does not use, but the Row
            // inside keeps its natural width, so only the icon and label are tappable.
            Box(modifier = Modifier.weight(1f)) {
                // With enabled = !pressed, both tap (onToggle) and long press (onLongPress) are
                // ignored while a request is in flight. Clip comes before the click handler so the
                // ripple stays in the medium shape, and padding comes after it so the vertical
                // padding is part of the touch area.
                Row(
                    modifier = Modifier
                        .clip(AppTheme.shapes.medium)
                        .combinedClickable(
                            enabled = !pressed,
                            onLongClick = onLongPress,
                            onClick = onToggle,
                        )
                        .alpha(if (pressed) 0.6f else 1f)
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no reaction selected, the button shows the outline like icon, the
                    // inactive tint, normal weight and the like string. Once a reaction is
                    // selected, its own icon, color, bold weight and label replace all four.
                    val icon = selectedReaction?.iconResId ?: Icons.likeOutline
                    val iconTint = selectedReaction?.resolveColor() ?: AppTheme.colors.inactive
                    ZMIcon(
                        modifier = Modifier.size(24.dp),
                        drawableResId = icon,
                        tintColor = iconTint,
                    )
                    horizontalSpacer(5.dp)
                    Box(contentAlignment = Alignment.Center) {
                        val labelStyle = AppTheme.typography.body.copy(
                            fontSize = 14.sp,
                            fontWeight = if (selectedReaction != null) FontWeight.Bold else FontWeight.Normal,
                        )
                        val labelColor = selectedReaction?.resolveColor() ?: AppTheme.colors.inactive
                        val likeText = selectedReaction?.resolveLabel() ?: stringResource(StringIds.like)
                        Text(
                            text = likeText,
                            color = labelColor,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = labelStyle,
                        )
                    }
                }
            }

            // Comment button
            Row(
                modifier = Modifier
                    .clip(AppTheme.shapes.medium)
                    .clickable { onCommentClicked(true) }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unlike the 17.dp summary icon, this one has no color filter, so the drawable's
                // own colors show.
                Image(
                    painter = painterResource(Icons.comment),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                horizontalSpacer(5.dp)
                Box(contentAlignment = Alignment.Center) {
                    val commentsText = stringResource(StringIds.comment)
                    Text(
                        text = commentsText,
                        style = AppTheme.typography.body.copy(
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Like summary (like icon followed by the like count)
// ---------------------------------------------------------------------------

@Composable
private fun LikeSummary(
    modifier: Modifier = Modifier,
    count: Int,
    onClick: () -> Unit,
) {
    // The whole row is one click target calling onClick. The count is always shown, including 0.
    Row(
        modifier = modifier
            .clip(AppTheme.shapes.medium)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(Icons.like),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            colorFilter = ColorFilter.tint(AppTheme.colors.inactive),
        )
        horizontalSpacer(5.dp)
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = count.toString(),
                textAlign = TextAlign.Center,
                style = AppTheme.typography.small,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Reactions summary ("X 2  Y 1 ..." -- clickable)
// ---------------------------------------------------------------------------

@Composable
private fun ReactionsSummary(
    modifier: Modifier = Modifier,
    reactionCounts: ReactionCounts,
    onClick: () -> Unit,
) {
    // Keeps only reactions with a positive count, in ReactionType.entries declaration order, and
    // is recomputed only when reactionCounts changes by equality. If every count is zero the list
    // is empty and the clickable row holds no chips, only its padding.
    val shownReactions = remember(reactionCounts) {
        ReactionType.entries
            .filter { reactionCounts.getCount(it) > 0 }
    }

    // This Box gets the weighted width. The inner row uses wrapContentWidth with unbounded = true,
    // so it may measure wider than the Box and lays out from the start edge, with extra chips
    // extending past the end where horizontalEndFade(30.dp) is applied.
    Box(
        modifier = modifier
            .horizontalEndFade(30.dp),
    ) {
        // Emoji row: displays each reaction icon followed by its count.
        Row(
            modifier = Modifier
                .clip(AppTheme.shapes.medium)
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp)
                .wrapContentWidth(Alignment.Start, unbounded = true),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One chip per shown reaction: counts of 2 and 1 for two reactions and 0 for the rest
            // give two chips, each an icon followed by its number.
            for (reaction in shownReactions) {
                Row(
                    modifier = Modifier
                        .background(Color(0xFFF3F3F3), AppTheme.shapes.rounded)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {

                    val icon = reaction.iconResId
                    ZMIcon(modifier = Modifier.size(16.dp), drawableResId = icon, tintColor = reaction.resolveColor())

                    // Looked up again per chip; because of the filter above, it is above zero
                    // here.
                    val count = reactionCounts.getCount(reaction)
                    val countText = count.toString()
                    Text(
                        text = countText,
                        style = AppTheme.typography.small,
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Reactions popup (one icon per reaction, just above the action row)
// ---------------------------------------------------------------------------

@Composable
private fun ReactionsPopup(
    showPopOver: MutableState<Boolean>,
    selectedReaction: ReactionType?,
    rowBounds: Rect,
    rowSize: IntSize,
    onReactionPressed: (ReactionType) -> Unit,
) {
    // Returning before anything else means neither the position provider nor the Popup is composed
    // while hidden, so closing removes the popup window entirely.
    if (!showPopOver.value) return
    // Starts at the row's left edge, kept within the row's width and the window, and sits on top
    // of the row.
    val positionProvider = remember(rowBounds, rowSize) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // toInt truncates the float window coordinates to whole pixels.
                val left = rowBounds.left.toInt()
                // x is capped so the popup's right edge does not pass the row's right edge, then
                // raised to at least 0. With left 40, a 300-wide row and a 200-wide popup, min(40,
                // 140) = 40. With a 360-wide popup, min(40, -20) = -20, which is raised to 0.
                val x = left.coerceAtMost(left + rowSize.width - popupContentSize.width).coerceAtLeast(0)
                // Puts the popup's bottom on the row's top edge. A row top of 500 with popup
                // height 56 gives 444, while a row top of 30 gives -26, clamped to 0, so the popup
                // overlaps the row rather than going above the window.
                val y = (rowBounds.top.toInt() - popupContentSize.height).coerceAtLeast(0)
                return IntOffset(x, y)
            }
        }
    }
    // The dismiss request only writes false to the shared state; the early return above then
    // removes the popup on the next composition. With focusable = true the popup takes focus, so
    // back presses and taps outside it lead to that dismiss request.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = { showPopOver.value = false },
        properties = PopupProperties(focusable = true),
    ) {
        Row(
            modifier = Modifier
                .shadow(4.dp, AppTheme.shapes.rounded)
                .background(AppTheme.colors.surface, AppTheme.shapes.rounded)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Lists every ReactionType regardless of its count. Each tap goes to the parent's
            // handler, which closes the popup and applies the tap-again-to-remove rule.
            for (reaction in ReactionType.entries) {
                // The current reaction sits on a grey circle; picking it again removes it.
                ZMIcon(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (reaction == selectedReaction) Color(0xFFF3F3F3) else Color.Transparent)
                        .clickable { onReactionPressed(reaction) }
                        .padding(6.dp)
                        .size(28.dp),
                    drawableResId = reaction.iconResId,
                    tintColor = reaction.resolveColor(),
                )
            }
        }
    }
}
