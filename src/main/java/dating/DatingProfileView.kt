/*
 * Draws a dating profile in Compose. At the top is a full-width square picture with the name, age
 * and subtitle over a darkening gradient. Below it come the optional description and a vertical
 * list of media images. Tapping the header picture or any media image passes that image's URL to a
 * single callback, so the caller decides what to open. Every image is loaded through Coil with the
 * theme placeholder applied.
 */
package dating

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.compose.extensions.applyDefaults
import app.compose.extensions.withDensity
import app.core.AppDimens
import ui.theme.AppTheme
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Each lower section appears only when it has content. The description and its 20dp spacer are
 * skipped when the description is empty. The media column and its 40dp spacer are skipped when
 * there is no media, so no empty gaps are left under the header.
 */
@Composable
fun DatingProfileCoreView(
    modifier: Modifier = Modifier,
    datingProfile: DatingProfile,
    onImageClicked: (String) -> Unit
) {
    Column(
        modifier = modifier,
    ) {
        ProfilePictureWithName(datingProfile, onImageClicked)
        if (datingProfile.description.isNotEmpty()) {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = datingProfile.description,
                modifier = Modifier
                    .padding(horizontal = AppDimens.horizontalPadding)
                    .fillMaxWidth(),
                style = AppTheme.typography.body,
            )
        }
        if (datingProfile.media.isNotEmpty()) {
            Spacer(modifier = Modifier.height(40.dp))

            Column(
                modifier = Modifier
                    .padding(horizontal = AppDimens.horizontalPadding),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Each image fills the width, and its height comes from the item's aspect ratio
                // (width divided by ratio). For example, 360dp wide at ratio 1.5 gives 240dp.
                // Compose's aspectRatio rejects ratios that are not positive. FillBounds stretches
                // the image to fit this box, so a ratio that does not match the image distorts it.
                // Clipping comes before the background so the surface color only fills the rounded
                // shape.
                datingProfile.media.forEach { media ->
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(media.url)
                            .applyDefaults(AppTheme.images.placeholderRes)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(media.aspectRatio)
                            .clip(AppTheme.shapes.medium)
                            .background(AppTheme.colors.surface)
                            .clickable { onMediaClicked(onImageClicked, media) },
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
        }
    }
}

/**
 * The click handler is on the outer square Box, so a tap anywhere, including on the text overlay,
 * reports profile.imageUrl, even when that URL is empty.
 */
@Composable
private fun ProfilePictureWithName(profile: DatingProfile, onPictureClicked: (String) -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(1f).clickable { onPictureClicked(profile.imageUrl) },
    ) {

        // Crop fills the square and trims whatever overflows it, whatever the source image's
        // proportions.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(profile.imageUrl)
                .applyDefaults(AppTheme.images.placeholderRes)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Gradient behind the name and subtitle at the bottom of the picture
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0f),
                            Color.Black.copy(alpha = 0.5f),
                        )
                    )
                )
                .align(Alignment.BottomCenter)
        )

        // Box children are drawn in order, so this column sits on top of the gradient. It is
        // pinned to the bottom-start corner inside the theme padding.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The shadow blur radius is in pixels, so 10dp is converted using the current density.
            // At a density of 2.75 this gives 27.5px.
            val tenDpInPx = withDensity { 10.dp.toPx() }
            // Only non-empty parts are joined, so there is never a stray comma. With both set the
            // header reads "name, age"; with an empty age it is just the name; with both empty it
            // is an empty string.
            val header = listOf(profile.name, profile.age).filter { it.isNotEmpty() }.joinToString(", ")
            Text(
                header,
                color = Color.LightGray,
                style = AppTheme.typography.title.copy(
                    shadow = Shadow(color = Color.Black.copy(alpha = 0.65f), blurRadius = tenDpInPx)
                )
            )
            // Leaving out an empty subtitle also stops spacedBy from adding a 5dp gap under the
            // header.
            if (profile.subtitle.isNotEmpty()) {
                val subheader = profile.subtitle
                Text(
                    subheader,
                    color = Color.LightGray,
                    style = AppTheme.typography.body.copy(
                        shadow = Shadow(color = Color.Black.copy(alpha = 0.65f), blurRadius = tenDpInPx)
                    )
                )
            }
        }
    }
}

/**
 * Sends the tapped media item's URL through the same callback that the header picture uses.
 */
private fun onMediaClicked(onImageClicked: (String) -> Unit, media: DatingMedia) {
    onImageClicked(media.url)
}
