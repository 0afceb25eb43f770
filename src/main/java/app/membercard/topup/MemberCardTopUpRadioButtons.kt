/*
 * Draws a vertical list of tappable rows, one per option, where the chosen row is filled with the
 * theme's primary color and the others stay transparent. The generic list keeps no state of its
 * own: the caller holds the selected value, and each tap reports its option through setSelection,
 * which must feed the new value back in as selected.
 */
package app.membercard.topup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.compose.extensions.drawColoredShadow
import app.ui.compose.LabeledRadioButton
import ui.theme.AppTheme

@Composable
private fun MemberCardTopUpRadioButton(
    modifier: Modifier = Modifier,
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val shape = AppTheme.shapes.medium

    // Clipping comes before background and clickable so the fill and the press ripple stay inside
    // the medium shape; padding comes after clickable so the padded edge is tappable too.
    Row(
        modifier = modifier
            .drawColoredShadow()
            .clip(shape)
            .background(
                if (selected) {
                    AppTheme.colors.primary
                } else {
                    Color.Transparent
                }
            )
            .clickable(onClick = { onClick() })
            .padding(vertical = 7.dp, horizontal = 7.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content color follows the fill, onPrimary on the primary background and onBackground
        // otherwise, so the label text contrasts with the row.
        CompositionLocalProvider(
            LocalContentColor provides if (selected) {
                AppTheme.colors.onPrimary
            } else {
                AppTheme.colors.onBackground
            }
        ) {
            LabeledRadioButton(
                selected = selected,
                alignment = Alignment.CenterVertically,
                labelSpacing = 0.dp,
                // The parent row is clickable
                onClick = null
            ) {
                Text(text)
            }
        }
    }
}

@Composable
fun <T> MemberCardTopUpRadioButtons(
    modifier: Modifier = Modifier,
    options: List<T>,
    getOptionLabel: @Composable (T) -> String,
    selected: T,
    setSelection: (T) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        modifier = modifier
    ) {
        // Each option is compared with selected by equality, so if the list holds equal options,
        // all of them show as selected.
        options.forEach { option ->
            MemberCardTopUpRadioButton(
                text = getOptionLabel(option),
                selected = option == selected
            ) { setSelection(option) }
        }
    }
}
