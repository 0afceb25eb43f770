/*
 * Shows a centered, card-like profile picture on the surface color, with an optional edit badge.
 * Coil loads the picture asynchronously from data. The changeAllowed flag gates both the click
 * that calls onChangeImageClicked and the badge in the bottom-right corner, so a read-only header
 * shows only the picture.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.compose.extensions.applyOptions
import app.compose.extensions.drawColoredShadow
import app.main.Icons
import ui.theme.AppTheme
import app.core.AppDimens

@Composable
fun ProfilePictureHeader(
    modifier: Modifier = Modifier,
    data: Any?,
    changeAllowed: Boolean = true,
    onChangeImageClicked: () -> Unit
) {
    // Makes a full-width strip, with horizontal padding from AppDimens plus 5 dp above and 25 dp
    // below the card.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.colors.surface)
            .padding(horizontal = AppDimens.contentHorizontalPadding())
            .padding(top = 5.dp, bottom = 25.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card draws a shadow and a translucent white fill with 5 dp corners, then is clipped
        // to 7 dp corners. When changeAllowed is false the click is disabled.
        Box(
            modifier = Modifier
                .drawColoredShadow(shadowRadius = 2.dp)
                .background(Color.White.copy(alpha = 0.14f), RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(7.dp))
                .clickable(enabled = changeAllowed) { onChangeImageClicked() },
            contentAlignment = Alignment.TopStart
        ) {
            // Coil loads whatever data holds as the image model, and applyOptions receives the
            // theme placeholder resource. The image is 92 dp with 13 dp padding on each side, so
            // the card is 118 dp square.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(data)
                    .applyOptions(AppTheme.images.placeholderRes).build(),
                contentDescription = null,
                modifier = Modifier
                    .padding(13.dp)
                    .size(92.dp)
                    .clip(RoundedCornerShape(3.dp)),
                contentScale = ContentScale.Crop,
            )
            // The badge sits over the image at the card's bottom-right corner, inset 5 dp. It is
            // drawn as a 28 dp white circle with the icon tinted onSurface.
            if (changeAllowed)
                Image(
                    painter = painterResource(Icons.editPicture),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(5.dp)
                        .size(28.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White),
                    colorFilter = ColorFilter.tint(AppTheme.colors.onSurface),
                )
        }
    }
}
