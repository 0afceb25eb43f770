/*
 * Renders a controlled integer stepper: a minus button, the current value and a plus button in one
 * row, split by thin dividers. It keeps no state of its own. Each tap reports a new value through
 * onValueChanged, and the display changes only when the caller passes that value back in as value.
 * Each button gets the disabled colour and a faded icon, and ignores taps, when the stepper is
 * disabled or its limit has been reached.
 */
package app.forms

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.main.Icons
import app.ui.compose.inputBackground
import ui.theme.AppTheme

/**
 * The incoming value is not clamped: a value outside min..max is shown as given, with the matching
 * button disabled.
 */
@Composable
fun StepperView(
    value: Int,
    onValueChanged: (Int) -> Unit,
    enabled: Boolean = true,
    min: Int = 0,
    max: Int? = null,
) {
    Row(
        modifier = Modifier
            .height(46.dp)
            .inputBackground(enabled, PaddingValues(0.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Recomputed only when enabled, value or min change; with value 0 and min 0 this is false,
        // so the minus button ignores taps.
        val canDecrement = remember(enabled, value, min) { enabled && value > min }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
                .background(if (canDecrement) AppTheme.colors.button else AppTheme.colors.buttonDisabled)
                .clickable(canDecrement) {
                    // Sends value minus one, never below min; with value 5 and min 3 this sends 4.
                    onValueChanged((value - 1).coerceAtLeast(min))
                },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painterResource(Icons.minus),
                null,
                modifier = Modifier
                    .size(20.dp)
                    .align(Alignment.Center)
                    .alpha(if (canDecrement) 1f else 0.25f),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(1.dp)
                .background(AppTheme.colors.divider),
        )
        // Equal weight with both buttons, so the three cells split the width left after the two 1
        // dp dividers.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                value.toString(),
                modifier = Modifier.align(Alignment.Center),
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(1.dp)
                .background(AppTheme.colors.divider),
        )
        // A null max means no upper bound, so plus stays active whenever enabled; with max 10 and
        // value 10 it is disabled.
        val canIncrement = remember(enabled, value, max) { enabled && (max == null || value < max) }
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
                .background(if (canIncrement) AppTheme.colors.button else AppTheme.colors.buttonDisabled)
                .clickable(canIncrement) {
                    // Caps the result at max when one is set; value 9 with max 10 sends 10.
                    onValueChanged(if (max != null) (value + 1).coerceAtMost(max) else value + 1)
                },
            contentAlignment = Alignment.Center,
        ) {
            // Same fading rule as the minus icon, driven by canIncrement instead.
            Image(
                painterResource(Icons.plus),
                null,
                modifier = Modifier
                    .size(20.dp)
                    .align(Alignment.Center)
                    .alpha(if (canIncrement) 1f else 0.25f),
            )
        }
    }
}
