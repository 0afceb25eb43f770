/*
 * Renders one picked image as a card row. The row holds a 60dp cropped thumbnail loaded
 * asynchronously through Coil, a title with an optional formatted file size, and, when showDelete
 * is true, a tappable delete icon that calls onDeleteClicked. showDelete also picks the card's
 * background color from the theme, so the same image can be shown as editable or read-only. The
 * composable keeps no state of its own, and the caller owns the image and decides what happens on
 * delete.
 */
package app.imagepicker

import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.extensions.applyDefaults
import app.compose.extensions.clickableRipple
import app.compose.extensions.drawColoredShadow
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Displays an image in a row with an action to remove it.
 */
@Composable
fun ImagePickerImageField(
    modifier: Modifier = Modifier,
    image: ImagePickerImage,
    onDeleteClicked: () -> Unit,
    showDelete: Boolean
) {
    // Read once per composition and shared by the Coil request builder and the file size
    // formatter, both of which need an Android Context.
    val context = LocalContext.current

    // The shadow is drawn before clip so it stays outside the rounded input shape; reversing the
    // two would clip the shadow away along with the corners.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawColoredShadow(Color.Black, 0.07f, AppTheme.shapes.inputCornerRadius, 0.dp, 2.dp, 4.dp)
            .clip(AppTheme.shapes.input)
            .background(AppTheme.colors.getInputBackgroundColor(showDelete)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        content = {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(image.source)
                            .applyDefaults(AppTheme.images.placeholderRes)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier
                            .size(60.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        contentScale = ContentScale.Crop,
                    )

                    Spacer(modifier = Modifier.width(15.dp))

                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start,
                        content = {
                            Text(
                                text = image.title ?: stringResource(StringIds.imagePickerDefaultTitle),
                                style = AppTheme.typography.titleMedium,
                            )

                            image.fileSize?.let {
                                // Only shown when fileSize is non-null, so the title sits alone
                                // when the size is unknown. The value is widened to Long, and
                                // Formatter turns the byte count into a locale-aware,
                                // human-readable size.
                                Text(
                                    text = Formatter.formatFileSize(context, it.toLong()),
                                    style = AppTheme.typography.bodySmall,
                                )
                            }
                        })

                    if (showDelete) {
                        // The 48dp box with 12dp padding leaves a 24dp icon. The unbounded ripple
                        // with a 24dp radius draws a circle as wide as the full 48dp box instead
                        // of being clipped to the icon. The tint uses the current content color,
                        // so the icon follows the surrounding text color.
                        Image(
                            painter = painterResource(Icons.delete),
                            contentDescription = null,
                            modifier = Modifier
                                .size(48.dp)
                                .padding(12.dp)
                                .clickableRipple(bounded = false, radius = 24.dp, onClick = { onDeleteClicked() }),
                            colorFilter = ColorFilter.tint(LocalContentColor.current),
                        )
                    }
                })
        })
}
