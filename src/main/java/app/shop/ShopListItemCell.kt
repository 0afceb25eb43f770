/*
 * Renders one shop offer as a list row with a short-lived quantity picker that opens over it.
 * Tapping the plus icon or the count badge goes through onTimerTick, which may report a first
 * increment and then opens the picker by setting a visible flag and a deadline two seconds ahead.
 * Both values live in per-row remembered state that the private helpers above the composable read
 * and write. The composable reads the deadline during composition and keys a LaunchedEffect on it,
 * so each new deadline cancels the old wait and starts a fresh one that hides the picker when it
 * runs out. The row never stores the quantity: the caller passes count in and receives changes
 * through onIncrement.
 */
package app.shop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import app.catalog.Offer
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.clickableRipple
import app.compose.extensions.coloredShadow
import app.compose.extensions.conditional
import app.compose.extensions.roundedCorners
import app.compose.extensions.formatText
import app.compose.extensions.clickableDefaults
import app.compose.extensions.applyDefaults
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay
import app.core.AppDimens
import ui.theme.AppTheme

/**
 * Handles a tap on the badge or the plus icon. Only when count is 0 and the offer still has units
 * left for the user does it report onIncrement(1), so the first tap both adds one item and opens
 * the picker. With count 2 it only opens the picker.
 */
private fun onTimerTick(count: Int, shopItem: Offer, onIncrement: (Int) -> Unit, visible: MutableState<Boolean>, remaining: MutableState<Long>)
{
    if (count == 0) {
        if(shopItem.maxRemainingForUser > 0)
            onIncrement(count + 1)

        // This restarts the deadline only if the picker is already open, and the onTimerShown call
        // after it then opens the picker and sets the deadline in every case.
        onTimerVisibilityChanged(visible, remaining)
    }

    onTimerShown(visible, remaining)
}

/**
 * Extends the hold only while the picker is open, so a quantity change made after it has closed
 * does not reopen it.
 */
private fun onTimerVisibilityChanged(visible: MutableState<Boolean>, remaining: MutableState<Long>)
{
    if(visible.value)
        startHoldTimer(remaining)
}

private fun onTimerShown(visible: MutableState<Boolean>, remaining: MutableState<Long>)
{
    visible.value = true
    startHoldTimer(remaining)
}

/**
 * Resetting the deadline to 0 tells the hide effect that nothing is pending, and the overlay and
 * stepper animate out because they read visible.
 */
private fun onTimerHidden(visible: MutableState<Boolean>, remaining: MutableState<Long>)
{
    visible.value = false
    remaining.value = 0
}

/**
 * Returns the stored value as it is: an absolute deadline in epoch milliseconds taken from
 * System.currentTimeMillis, or 0 when no hide is pending. It is not a duration.
 */
private fun getRemainingMillis(remaining: MutableState<Long>): Long
{
    return remaining.value
}

// Keeps the quantity picker open for two more seconds from now
private fun startHoldTimer(remaining: MutableState<Long>)
{
    remaining.value = 0
    // Example: a call at 1,000,000 ms stores 1,002,000, and that value becomes the key the hide
    // effect waits on.
    remaining.value = System.currentTimeMillis() + 2000L
}

/**
 * Draws the offer row. The caller owns count and only hears about changes through onIncrement, and
 * onAction fires when the row body is tapped. alignTop and alignBottom round the matching corners
 * so the cell can open or close a grouped block, and alignBottom also drops the bottom divider.
 */
@Composable
fun ShopListItemCell(
    shopItem: Offer,
    count: Int,
    alignTop: Boolean,
    alignBottom: Boolean,
    onIncrement: (Int) -> Unit = {},
    onAction: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .conditional(alignBottom) {
                roundedCorners(VerticalAlignment.BOTTOM)
            }
            .conditional(alignTop) {
                roundedCorners(VerticalAlignment.TOP)
            }
            .background(Color.White)
    ) {
        // Picker state is remembered per cell instance, so each row keeps its own open flag and
        // deadline.
        val visible = remember { mutableStateOf(false) }
        val remaining = remember { mutableStateOf(0L) }
        // Reading the deadline here during composition makes the cell recompose whenever the
        // deadline changes, and that recomposition re-keys the effect below.
        val remainingMillis = getRemainingMillis(remaining)

        // Hides the picker once the hold time has passed
        LaunchedEffect(key1 = remainingMillis) {
            if (getRemainingMillis(remaining) > 0L) {
                // The wait is the deadline minus now: a deadline of 1,002,000 read at 1,000,500
                // waits 1,500 ms. A deadline already in the past gives a zero or negative delay,
                // which returns at once. A newer deadline cancels this coroutine before it can
                // hide the picker.
                delay(getRemainingMillis(remaining) - System.currentTimeMillis())
                onTimerHidden(visible, remaining)
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .clipToBounds(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Intrinsic max height makes the box as tall as the row content, so the scrim and the
            // stepper panel that fill it match the row's height. CenterEnd pins the panel to the
            // end edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                contentAlignment = Alignment.CenterEnd
            ) {
                Row(
                    modifier = Modifier
                        .clickable { onAction() }
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Offers with no units left for the user are drawn at 40% opacity, but the row
                    // stays tappable through onAction.
                    Row(
                        modifier = Modifier
                            .alpha(if (shopItem.maxRemainingForUser <= 0) 0.4f else 1.0f)
                            .padding(horizontal = AppDimens.horizontalPadding, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(66.dp)
                                .aspectRatio(1.0f, true)
                                .clip(AppTheme.shapes.small),
                            contentAlignment = Alignment.Center
                        ) {
                            AsyncImage(
                                model = ImageRequest.Builder(LocalContext.current)
                                    .data(shopItem.image)
                                    .applyDefaults(AppTheme.images.placeholderRes)
                                    .build(),
                                contentDescription = null,
                                contentScale = ContentScale.Crop
                            )

                            // Over the image of a sold-out offer, this shows the title of the
                            // first label whose status is DISABLED. If no such label exists
                            // nothing is shown, and a null title renders as empty text.
                            if (shopItem.maxRemainingForUser <= 0) {
                                shopItem.labels
                                    .firstOrNull { it.status == Offer.OfferLabel.LabelStatus.DISABLED }
                                    ?.let { label ->
                                        Text(
                                            text = label.title ?: "",
                                            modifier = Modifier
                                                .background(AppTheme.colors.buttonDisabled, RoundedCornerShape(4.dp))
                                                .padding(horizontal = 8.dp, vertical = 4.dp),
                                            color = AppTheme.colors.onButtonDisabled,
                                            textAlign = TextAlign.Center,
                                            maxLines = 1,
                                            style = AppTheme.typography.label.copy(
                                                fontSize = 8.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        )
                                    }
                            }
                        }

                        Spacer(modifier = Modifier.width(AppDimens.horizontalPadding))

                        // Weight 1 gives the text column all the width left after the image and
                        // the trailing control, so long titles are cut with an ellipsis after two
                        // lines.
                        Column(modifier = Modifier.weight(1.0f)) {
                            Text(
                                text = shopItem.title,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = AppTheme.typography.title
                            )
                            Spacer(modifier = Modifier.height(5.dp))
                            Text(
                                text = formatText(shopItem.text),
                                color = AppTheme.colors.textSecondary,
                                overflow = TextOverflow.Ellipsis,
                                style = AppTheme.typography.subtitle
                            )
                        }

                        Spacer(modifier = Modifier.width(15.dp))

                        // A positive count shows a badge that opens the picker without
                        // incrementing, because onTimerTick only increments at count 0. The badge
                        // stays clickable for sold-out offers and only its color changes. At count
                        // 0 the plus icon appears, and it is disabled when nothing is left.
                        if (count > 0)
                            Text(
                                text = count.toString(),
                                modifier = Modifier
                                    .clickable { onTimerTick(count, shopItem, onIncrement, visible, remaining) }
                                    .border(1.dp, AppTheme.colors.primary, RoundedCornerShape(50))
                                    .defaultMinSize(minWidth = 35.dp)
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                color = if (shopItem.maxRemainingForUser <= 0) AppTheme.colors.buttonDisabled else AppTheme.colors.primary,
                                textAlign = TextAlign.Center,
                                style = AppTheme.typography.label
                            )
                        else
                            Icon(
                                painter = painterResource(R.drawable.ic_plus),
                                contentDescription = null,
                                modifier = Modifier.clickableRipple(
                                    false,
                                    enabled = shopItem.maxRemainingForUser > 0,
                                    radius = 24.dp
                                ) {
                                    onTimerTick(count, shopItem, onIncrement, visible, remaining)
                                },
                                tint = if (shopItem.maxRemainingForUser <= 0) AppTheme.colors.buttonDisabled else AppTheme.colors.primary
                            )
                    }
                }

                // Dimmed overlay; tapping it closes the picker
                this@Row.AnimatedVisibility(
                    visible = visible.value,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // Drawn after the row inside the Box, the scrim sits on top of it and takes
                    // taps on the row body while the picker is open. Null indication means the tap
                    // shows no ripple.
                    Box(
                        modifier = Modifier
                            .clickableDefaults(indication = null) { onTimerHidden(visible, remaining) }
                            .background(Color.Black.copy(alpha = 0.2f))
                            .fillMaxSize()
                    )
                }

                // The stepper panel enters from one full height below its place and leaves the
                // same way, together with the scrim.
                this@Row.AnimatedVisibility(
                    visible = visible.value,
                    enter = slideInVertically { it },
                    exit = slideOutVertically { it }
                ) {
                    // Tapping the panel outside the stepper restarts the two-second hold, so
                    // touching the panel keeps the picker open.
                    Row(
                        modifier = Modifier
                            .clickableDefaults(indication = null) { startHoldTimer(remaining) }
                            .coloredShadow(
                                alpha = 0.1f,
                                offsetY = (-3).dp,
                                offsetX = 0.dp,
                                blurRadius = 5.dp
                            )
                            .background(AppTheme.colors.surface)
                            .fillMaxHeight()
                            .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each step reports the new count and then pushes the deadline two seconds
                        // ahead, because the picker is visible. For example, stepping at 1,001,500
                        // moves the hide from 1,002,000 to 1,003,500.
                        ShopStepper(count, shopItem.maxRemainingForUser) { newCount ->
                            onIncrement(newCount)
                            onTimerVisibilityChanged(visible, remaining)
                        }
                    }
                }
            }
        }

        // A cell marked alignBottom, the last of its group, gets no divider. Every other cell gets
        // one, indented by the horizontal padding so it lines up with the image.
        if (!alignBottom)
            Divider(color = AppTheme.colors.divider, startIndent = AppDimens.horizontalPadding)
    }
}
