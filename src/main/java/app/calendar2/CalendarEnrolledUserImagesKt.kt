package app.calendar2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.ui.compose.ZMIcon
import app.ui.compose.horizontalSpacer
import images.colorPlaceholder
import resources.R
import ui.theme.AppTheme

/**
 * Displays overlapping, circular images of enrolled users, each with a border, followed by a text
 * with the number of enrolled users.
 * Every image except the last one is narrower than its content, so the next image overlaps it.
 * When more users are enrolled than shown, the last image is dimmed and marked with an icon.
 *
 * @param modifier Modifier to be applied to the row containing the user images.
 * @param count The total number of enrolled users; nothing is shown when it is null or not positive.
 * @param enrolledUsersImageUrls List of urls for each user images
 * @param maxUsers The maximum number of enrolled user images to display
 * @param size The size of each user image
 * @param borderWidth The width of the border around each user image
 * @param spacing The space between the images and the count text
 */
@Composable
public fun CalendarEnrolledUserImages(
    modifier: Modifier = Modifier,
    count: Int?,
    enrolledUsersImageUrls: List<String>,
    maxUsers: Int = 5,
    size: Dp,
    borderWidth: Dp = size.div(other = 15f),
    spacing: Dp = size.div(other = 3f)
) {
    // A null or non-positive count renders nothing at all, not even the images.
    count ?: return
    if (count <= 0) return
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // take throws for a negative maxUsers. An empty list shows no images, but the spacer and
        // count text still appear.
        val enrolledUsers = remember(enrolledUsersImageUrls, maxUsers) {
            enrolledUsersImageUrls.take(n = maxUsers)
        }
        // For size 30dp and the default borderWidth 2dp, every image except the last takes up 20 +
        // 2 = 22dp but is drawn 34dp wide, so neighbouring images overlap by 12dp.
        enrolledUsers.forEachIndexed { index, st ->
            val isLast = index == enrolledUsers.lastIndex
            // Only the last image takes its full width; the others are narrower so the next image overlaps them
            val imageWidth = if (isLast) borderWidth.times(other = 2) + size
            else size.times(other = 2).div(other = 3f) + borderWidth
            // Modifier order matters here. The border is drawn at the outer edge, the padding
            // keeps the image inside it, and clip after size rounds only the image. Unbounded
            // wrapContentWidth lets the full 2 * borderWidth + size content spill past the
            // narrower width to the right, where the next sibling draws over it.
            Box(
                modifier = Modifier
                    .width(imageWidth)
                    .wrapContentWidth(align = Alignment.Start, unbounded = true)
                    .border(width = borderWidth, color = Color.White, shape = CircleShape)
                    .padding(borderWidth)
                    .size(size)
                    .clip(CircleShape)
            ) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(st)
                        .colorPlaceholder(AppTheme.colors.imagePlaceholderBackground)
                        .build(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop
                )

                // Dim the last image and mark it when more users are enrolled than shown
                if (isLast && count > enrolledUsers.size && enrolledUsers.size == maxUsers) {
                    // This is drawn after the image inside the same clipped box, so it covers the
                    // circle but not the border. It only appears when the list was cut at
                    // maxUsers; having fewer urls than count shows no marker.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.6f)),
                        contentAlignment = Alignment.Center
                    ) {
                        ZMIcon(
                            modifier = Modifier
                                .size(size.times(other = 2).div(other = 3f)),
                            drawableResId = R.drawable.ic_more_users,
                            tintColor = AppTheme.colors.onOverlay,
                        )
                    }
                }
            }
        }
        horizontalSpacer(spacing)
        Text(
            modifier = Modifier
                .alpha(alpha = 0.6f),
            text =
            if (count == 1) stringResource(R.string.enrolled_user_count_single, count)
            else stringResource(R.string.enrolled_user_count, count),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTheme.typography.caption,
        )
    }
}
