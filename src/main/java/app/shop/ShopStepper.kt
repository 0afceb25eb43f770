/*
 * Draws a stateless quantity stepper: a minus icon, the value in a rounded outline, and a plus
 * icon. The caller owns value and receives the proposed new value through onValueChange. Each icon
 * is clickable and tinted with the primary color only when its step is allowed. Otherwise it is
 * dimmed to 40% of the text color.
 */
package app.shop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.R
import app.compose.extensions.clickableRipple
import ui.theme.AppTheme
import kotlin.math.max

/**
 * With the defaults there is no upper limit, and changes are ignored, so the stepper only displays
 * the value.
 */
@Composable
fun ShopStepper(
        value: Int,
        max: Int = Int.MAX_VALUE,
        onValueChange: (Int) -> Unit = ::ignoreValue
) {

    Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // Example: when the value is 0, the minus icon is disabled and dimmed.
        val canDecrement = value > 0

        Icon(
            painter = painterResource(R.drawable.ic_minus),
                contentDescription = null,
                modifier = Modifier
                        .clickableRipple(false, canDecrement, 24.dp) {
                            decrement(onValueChange, value)
                        },
                tint = if (canDecrement) {
                    AppTheme.colors.primary
                } else {
                    AppTheme.colors.text.copy(alpha = 0.4f)
                }
        )

        Text(
                text = value.toString(),
                modifier = Modifier
                        .border(1.dp, AppTheme.colors.text.copy(alpha = 0.4f), RoundedCornerShape(50))
                        .widthIn(min = 35.dp)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body
        )

        // Example: with value 5 and max 5, the plus icon is disabled. A value above max disables
        // it too.
        val canIncrement = value < max

        Icon(
            painter = painterResource(R.drawable.ic_plus),
                contentDescription = null,
                modifier = Modifier.clickableRipple(false, canIncrement, 24.dp) {
                    increment(onValueChange, value)
                },
                tint = if (canIncrement) {
                    AppTheme.colors.primary
                } else {
                    AppTheme.colors.text.copy(alpha = 0.4f)
                }
        )
    }
}

private fun ignoreValue(@Suppress("UNUSED_PARAMETER") it: Int) {
    // Do nothing
}

private fun increment(onValueChange: (Int) -> Unit, value: Int) {
    // There is no max check here; the plus icon is disabled at max instead.
    onValueChange(value + 1)
}

private fun decrement(onValueChange: (Int) -> Unit, value: Int) {
    // The result is floored at 0, so it is never negative.
    val newValue = max(0, value - 1)
    onValueChange(newValue)
}
