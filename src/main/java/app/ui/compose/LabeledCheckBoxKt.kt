/*
 * Draws a checkbox as one of four icon images chosen from the checked and enabled flags, and wraps
 * it with a label in a tappable row. The row keeps no state of its own. A tap reports the negated
 * checked value to the caller, who must pass the new value back before the icon changes.
 * LabeledCheckBox only forwards every argument to ZMLabeledCheckBox.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.compose.extensions.conditional
import app.main.Icons
import ui.theme.AppTheme

@Composable
fun ZMCheckBox(
    modifier: Modifier = Modifier,
    checked: Boolean,
    enabled: Boolean = true,
    tint: Color? = AppTheme.colors.primary
) {
    // Each combination of the two flags maps to its own icon; for example, checked=true with
    // enabled=false gives the disabled checked icon.
    val checkBoxRes = if (checked && enabled) {
        Icons.checkBoxChecked
    } else if (checked) {
        Icons.checkBoxCheckedDisabled
    } else if (enabled) {
        Icons.checkBoxUnchecked
    } else {
        Icons.checkBoxUncheckedDisabled
    }
    // Only the checked and enabled icon is tinted. In every other state the tint is null, so no
    // color filter is made and the drawable keeps its own colors.
    val tintColor = if (checked && enabled) { tint } else { null }
    val colorFilter = tintColor?.let { t -> ColorFilter.tint(t) }

    Image(
        painter = painterResource(id = checkBoxRes),
        contentDescription = null,
        modifier = modifier.size(18.dp),
        colorFilter = colorFilter
    )
}

@Composable
fun ZMLabeledCheckBox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    spacing: Dp = 3.dp,
    enabled: Boolean = true,
    clickable: Boolean = true,
    labelSpacing: Dp = 30.dp,
    padding: PaddingValues = PaddingValues(4.dp),
    labelContent: @Composable () -> Unit,
) {
    val appTheme = AppTheme
    // Taps are wired only when a callback exists and both flags are true; otherwise the row does
    // not respond to taps.
    val isClickable = onCheckedChange != null && clickable && enabled

    // Clip comes before clickable, so the press indication stays inside the small shape. Padding
    // comes after, so the padded area is tappable too. labelSpacing acts as a minimum row height.
    Row(
        modifier
            .clip(appTheme.shapes.small)
            .conditional(isClickable) {
                // Sends the opposite of the current value, so checked=true reports false.
                this.clickable { onCheckedChange?.invoke(!checked) }
            }
            .heightIn(min = labelSpacing)
            .padding(padding),
        verticalAlignment = verticalAlignment
    ) {
        val tint = if (enabled) {
            appTheme.colors.primary
        } else {
            null
        }
        // spacing moves the box down by that amount relative to the row's top, which is the
        // default alignment. The tint here is null whenever enabled is false.
        ZMCheckBox(Modifier.offset(y = spacing), checked = checked, enabled = clickable, tint = tint)

        Spacer(Modifier.size(10.dp))

        // The label inherits the theme's body style unless its own text sets another.
        ProvideTextStyle(appTheme.typography.body) {
            labelContent()
        }
    }
}

@Composable
fun LabeledCheckBox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    spacing: Dp = 3.dp,
    enabled: Boolean = true,
    clickable: Boolean = true,
    labelSpacing: Dp = 30.dp,
    padding: PaddingValues = PaddingValues(4.dp),
    labelContent: @Composable () -> Unit,
) = ZMLabeledCheckBox(checked, onCheckedChange, modifier, verticalAlignment, spacing, enabled, clickable, labelSpacing, padding, labelContent)
