/*
 * Draws one tappable answer card whose look follows a selected flag owned by the caller. A click
 * only calls onItemClicked, so the caller must update `selected` for the card to change. The flag
 * drives both the card background and the content color handed down to the row content, such as
 * text or icons.
 */
package survey

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.compose.extensions.drawColoredShadow
import ui.theme.AppTheme
import app.compose.extensions.coloredShadow

@Composable
fun SurveyQuestionOption(
    modifier: Modifier = Modifier,
    selected: Boolean,
    onItemClicked: () -> Unit,
    content: @Composable (RowScope.() -> Unit)
) {
    // Modifier order matters here. The outer padding comes first, so the shadow and clip sit
    // inside that margin. Clipping comes before background and clickable, so the fill and the
    // click feedback keep the card shape.
    Column(
        modifier = modifier
            .padding(
                horizontal = AppDimens.horizontalPadding,
                vertical = 4.dp
            )
            .coloredShadow()
            .clip(AppTheme.shapes.card)
            .background(if (selected) AppTheme.colors.selectedOptionBackground else Color.Transparent)
            .clickable { onItemClicked() }
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Children that read LocalContentColor follow the selection automatically and need no
            // selected parameter of their own.
            CompositionLocalProvider(
                LocalContentColor provides if (selected) {
                    AppTheme.colors.selectedOptionContent
                } else {
                    AppTheme.colors.optionContent
                }
            ) {
                content()
            }
        }
    }
}
