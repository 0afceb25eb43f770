/*
 * Draws tinted hint cards from a shared container row, with two wrappers that fill it with either
 * an optional icon plus text or an optional title plus text. Each wrapper passes its
 * backgroundColor to the container, which uses it at low alpha for the card fill.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import ui.theme.AppTheme

/**
 * Takes the outer padding before clip and background, so it acts as a margin outside the card,
 * while the trailing 13.dp padding sits inside the tint. Children are centred vertically and
 * spaced 10.dp apart.
 */
@Composable
fun HintCardContainer(
    modifier: Modifier = Modifier,
    backgroundColor: Color = AppTheme.colors.inputHint,
    content: @Composable RowScope.() -> Unit
) {
    val spaced = AppDimens.horizontalPadding
    Row(
        modifier = modifier
            .padding(
                horizontal = spaced,
                vertical = AppDimens.verticalPadding,
            )
            .fillMaxWidth()
            .clip(AppTheme.shapes.card)
            // The card colour is used as a faint background tint.
            .background(backgroundColor.copy(alpha = 0.1f))
            .padding(13.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * When icon is null only the text is shown, so the 10.dp gap is never added.
 */
@Composable
fun HintCardWithIcon(
    modifier: Modifier = Modifier,
    icon: Int?,
    text: String,
    backgroundColor: Color = AppTheme.colors.inputHint
) {
    HintCardContainer(modifier, backgroundColor) {
        if (icon != null) {
            // The icon is tinted with the full-opacity colour, so it stands out against the
            // 0.1-alpha fill of the same colour. Its content description is null, so accessibility
            // services skip it.
            Image(
                painter = painterResource(id = icon),
                contentDescription = null,
                colorFilter = ColorFilter.tint(backgroundColor)
            )
        }

        Text(
            text = text,
            style = AppTheme.typography.body
        )
    }
}

@Composable
fun HintCardWithTitle(
    modifier: Modifier = Modifier,
    title: String,
    text: String,
    backgroundColor: Color = AppTheme.colors.inputHint
) {

    // An empty title or text is skipped, and if both are empty the card still draws with its
    // padding and tint.
    HintCardContainer(modifier, backgroundColor) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (title.isNotEmpty()) {
                Text(
                    text = title,
                    style = AppTheme.typography.title
                )
            }
            if (text.isNotEmpty()) {
                Text(
                    text = text,
                    style = AppTheme.typography.body
                )
            }
        }
    }
}
