/*
 * Draws a radio indicator icon followed by caller-supplied label content in a row clipped to the
 * card shape, with the label in the theme's body text style. The row gets a click handler only
 * when onClick is non-null, has a minimum height of 30 dp and 4 dp padding. The indicator swaps
 * between selected and unselected icons and is tinted with the accent color only when selected and
 * tintIndicator are both true.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.compose.extensions.conditional
import app.main.Icons
import ui.theme.AppTheme

@Composable
fun LabeledRadioButton(selected: Boolean, onClick: (() -> Unit)?, modifier: Modifier = Modifier, alignment: Alignment.Vertical = Alignment.CenterVertically, labelSpacing: Dp = 3.dp, tintIndicator: Boolean = true, labelContent: @Composable () -> Unit) {
    Row(
        modifier = modifier
            .clip(AppTheme.shapes.card)
            .conditional(onClick != null) {
                // The safe call keeps this lambda valid for the nullable onClick type.
                clickable { onClick?.invoke() }
            }
            .heightIn(min = 30.dp)
            .padding(4.dp),
        verticalAlignment = alignment,
    ) {
        // The 18 dp indicator is shifted down by labelSpacing, so with the default 3 dp and
        // centered alignment it sits 3 dp below the row's center; it has no content description.
        Image(
            painter = painterResource(if (selected) Icons.radioSelected else Icons.radioUnselected),
            null,
            modifier = Modifier
                .size(18.dp)
                .offset(y = labelSpacing),
            colorFilter = if (selected && tintIndicator) ColorFilter.tint(AppTheme.colors.accent) else null,
        )

        // Fixed 10 dp gap between indicator and label, independent of labelSpacing.
        Spacer(Modifier.size(10.dp))

        ProvideTextStyle(AppTheme.typography.body) {
            labelContent()
        }
    }
}
