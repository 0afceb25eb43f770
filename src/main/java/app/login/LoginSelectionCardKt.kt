/*
 * Draws a tappable login option card. The card has an image on the left and, on the right, a
 * column with a subtitle, a title and a button. Tapping the card and pressing the button both call
 * the same `onButtonClick` callback. The image is loaded through Coil, either from a URL or from a
 * drawable resource.
 */
package app.login

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.dp
import app.compose.extensions.applyOptions
import app.ui.compose.ZMButton
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ui.theme.AppTheme

/**
 * `onButtonClick` defaults to a no-op, so a card built without it still renders but does nothing
 * when tapped.
 */
@Composable
fun LoginSelectionCard(
    title: String,
    subtitle: String,
    buttonTitle: String,
    imageUrl: String,
    @DrawableRes imageRes: Int,
    onButtonClick: () -> Unit = {},
) {
    // Modifier order matters here. `clip` comes before `background`, so the translucent fill
    // follows the rounded shape. `clickable` comes before `padding`, so the whole 164dp area,
    // padding included, takes taps. That leaves 164 − 2×16 = 132dp of height for the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(164.dp)
            .clip(AppTheme.shapes.medium)
            .background(Color.Black.copy(alpha = 0.15f))
            .clickable { onButtonClick() }
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The row fills the padded height, so the image and the text column are centred
        // vertically, with 23dp between them.
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(23.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Because the check is `isNotBlank`, a URL of only spaces also falls back to
            // `imageRes`. `imageRes` is passed to `applyOptions` whichever source is chosen.
            AsyncImage(
                // Falls back to the drawable resource when no image URL is set.
                model = ImageRequest.Builder(LocalContext.current)
                    .data(if (imageUrl.isNotBlank()) imageUrl else imageRes)
                    .applyOptions(imageRes)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .width(132.dp)
                    .clip(AppTheme.shapes.medium),
                contentScale = ContentScale.Crop
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The subtitle and title use the same baseline shift, so they move together if it
                // is changed.
                Text(
                    text = subtitle,
                    color = AppTheme.colors.onPrimary,
                    style = AppTheme.typography.caption.copy(baselineShift = BaselineShift(0.2f)),
                )
                // The 4dp top padding keeps the title close to the subtitle, and the 15dp bottom
                // padding separates it from the button.
                Text(
                    text = title,
                    modifier = Modifier.padding(top = 4.dp, bottom = 15.dp),
                    color = AppTheme.colors.onPrimary,
                    style = AppTheme.typography.headline.copy(baselineShift = BaselineShift(0.2f)),
                )
                // The button has its own click handler, which consumes the press, so pressing the
                // button calls `onButtonClick` once rather than also triggering the card's
                // `clickable`.
                ZMButton(
                    onClick = { onButtonClick() },
                    colors = ButtonDefaults.buttonColors(Color.Black.copy(alpha = 0.25f)),
                    contentPadding = PaddingValues(horizontal = 17.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = buttonTitle,
                        color = AppTheme.colors.onPrimary,
                        style = AppTheme.typography.button
                    )
                }
            }
        }
    }
}
