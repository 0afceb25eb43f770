/*
 * Draws a custom pill-shaped switch, plus a row that pairs it with optional title and description
 * text. ZMSwitch converts the fixed dp geometry to pixels, animates an Animatable thumb position
 * whenever checked changes, and attaches toggle handling. ZMSwitchImpl paints the track and the
 * circular thumb, and replaces the animated position with a fixed inset while the shared
 * interaction source reports a press. The caller owns the checked state and must flip it in the
 * callbacks.
 */
package app.ui.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.SwitchColors
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import ui.theme.AppTheme
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The thumb diameter equals TrackHeight (18dp), while the track box is drawn ThumbSize (26dp)
 * tall.
 */
private val TrackHeight: Dp = 18.dp
private val TrackWidth: Dp = 50.dp
private val ThumbSize: Dp = 26.dp

/**
 * Gap at each end is (26 - 18) / 2 = 4dp, which is the unchecked thumb position.
 */
private val ThumbOffset = (ThumbSize - TrackHeight) / 2
/**
 * 50 - 18 - 4 = 28dp, so the 18dp thumb ends at 46dp and leaves the same 4dp gap on the right.
 */
private val CheckedThumbOffset = TrackWidth - TrackHeight - ThumbOffset

// How far the thumb moves inward while the switch is pressed
private val PressedThumbInset = 2.0.dp

/**
 * 50 percent corners turn the 50x26dp track into a pill.
 */
private val TrackShape: RoundedCornerShape = RoundedCornerShape(50)

internal val ToggleAnimationSpec: TweenSpec<Float> = TweenSpec(
    durationMillis = 100
)

/**
 * Always occupies 50x26dp. When onCheckedChange is null, it shows the state but takes no clicks.
 */
@Composable
fun ZMSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = ZMSwitchDefaults.colors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
    // Equals ThumbOffset (4dp), converted below to the unchecked pixel position.
    val thumbPaddingStart = (ThumbSize - TrackHeight) / 2

    val minOffsetPx = with(LocalDensity.current) { thumbPaddingStart.toPx() }
    val maxOffsetPx = with(LocalDensity.current) { CheckedThumbOffset.toPx() }

    // Maps a checked state to its resting pixel offset. It is rebuilt only when density changes
    // either bound.
    val offsetFor = remember(minOffsetPx, maxOffsetPx) {
        { value: Boolean -> if (value) maxOffsetPx else minOffsetPx }
    }
    val thumbOffset = offsetFor(checked)

    // Created once with the starting offset, so afterwards it moves only through the animation
    // below.
    val stateLabel = remember {
        Animatable(thumbOffset)
    }

    val scope = rememberCoroutineScope()

    // Runs after every successful recomposition, so the lower bound follows the current density.
    SideEffect {
        stateLabel.updateBounds(lowerBound = minOffsetPx)
    }

    // Keyed on checked, so a new animation starts only when the state flips. It is skipped if the
    // thumb already rests at the target.
    DisposableEffect(checked) {
        if (stateLabel.value != thumbOffset) {
            scope.launch {
                stateLabel.animateTo(thumbOffset, ToggleAnimationSpec)
            }
        }
        onDispose { }
    }

    // With indication set to null no ripple is drawn, so the only press feedback is the thumb
    // inset in ZMSwitchImpl.
    val toggleableModifier =
        if (onCheckedChange != null) {
            Modifier.toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange
            )
        } else {
            Modifier
        }

    // requiredSize ignores parent constraints, and wrapContentSize centers the fixed-size switch
    // within the space it is given.
    Box(
        modifier = modifier
            .then(toggleableModifier)
            .wrapContentSize(Alignment.Center)
            .requiredSize(TrackWidth, ThumbSize)
    ) {
        ZMSwitchImpl(
            checked = checked,
            enabled = enabled,
            colors = colors,
            thumbValue = stateLabel.asState(),
            interactionSource = interactionSource
        )
    }
}

/**
 * Reads thumbValue during composition, so each animation frame recomposes this body.
 */
@Composable
private fun BoxScope.ZMSwitchImpl(
    checked: Boolean,
    enabled: Boolean,
    colors: SwitchColors,
    thumbValue: State<Float>,
    interactionSource: InteractionSource
) {
    val trackColor by colors.trackColor(enabled, checked)
    val isPressed by interactionSource.collectIsPressedAsState()

    val thumbSize = TrackHeight
    // While pressed, the animated value is ignored and the thumb jumps to a fixed spot: 4 + 2 = 6dp
    // when unchecked, 28 - 2 = 26dp when checked.
    val thumbOffset = if (isPressed) {
        with(LocalDensity.current) {
            (if (checked) CheckedThumbOffset - PressedThumbInset else ThumbOffset + PressedThumbInset).toPx()
        }
    } else {
        thumbValue.value
    }

    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .width(TrackWidth)
            .height(ThumbSize)
            .background(trackColor, TrackShape)
    ) {
        val thumbColor by colors.thumbColor(enabled, checked)
        // Thumb
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset { IntOffset(thumbOffset.roundToInt(), 0) }
                .requiredSize(thumbSize)
                .background(thumbColor, CircleShape)
        )
    }
}

/**
 * Stacks the texts on the left with the switch at the end.
 */
@Composable
fun ZMSwitchWithTitleAndDescription(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues,
    title: String?,
    description: String?,
    checked: Boolean,
    onChange: (() -> Unit)
) {
    // clickable is applied before padding, so taps on the padded area also call onChange.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable {
                onChange()
            }
            .padding(
                paddingValues = contentPadding
            ),
        horizontalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // weight(1f) gives the text column all the width left after the switch and the 20dp gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // Null texts are skipped entirely, so the 15dp spacing appears only when both texts
            // are present.
            title?.let {
                Text(
                    text = title,
                    style = AppTheme.typography.title,
                )
            }
            description?.let {
                Text(
                    text = description,
                    style = AppTheme.typography.body
                )
            }
        }

        // The Boolean passed by the switch is ignored, so onChange must toggle the caller's own
        // state.
        ZMSwitch(
            checked = checked,
            onCheckedChange = {
                onChange.invoke()
            },
        )
    }
}
