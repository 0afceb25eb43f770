/*
 * Draws one chat message as a bubble with its time underneath, choosing the side, the tint and the
 * square corner from isYours. PriviRiaChatMessageCell places the cell, a sent or received wrapper
 * picks the shapes and colour, and ChatMessageContent draws the framed image and text inside them.
 * Image taps pass the image URL up unchanged through onImageClicked at every level.
 */
package app.dorraro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.compose.extensions.applyDefaults
import app.compose.extensions.WithTextColor
import ui.theme.AppTheme

private val cornerRadius = 10.dp
private val borderWidth = 3.dp
/**
 * With 10dp outer corners and a 3dp frame this is 7dp, so the inner clip curves in step with the
 * outer edge after the padding.
 */
private val innerCornerRadius = cornerRadius - borderWidth

@Composable
private fun ChatMessageCellReceivedContent(item: PriviRiaChatMessage, onImageClicked: (String) -> Unit) {

    // bottomStart is left out, so it stays square and marks the corner on the received side.
    val shape = RoundedCornerShape(
        topStart = cornerRadius,
        topEnd = cornerRadius,
        bottomEnd = cornerRadius,
    )

    val borderShape = RoundedCornerShape(
        topStart = innerCornerRadius,
        topEnd = innerCornerRadius,
        bottomEnd = innerCornerRadius
    )

    ChatMessageContent(
        item = item,
        shape = shape,
        borderShape = borderShape,
        onImageClicked = onImageClicked,
        color = AppTheme.colors.text.copy(alpha = 0.07f)
    )
}

@Composable
private fun ChatMessageCellSentContent(item: PriviRiaChatMessage, onImageClicked: (String) -> Unit) {

    // Sent bubbles set the text colour explicitly, while received bubbles inherit whatever text
    // colour surrounds them.
    WithTextColor(AppTheme.colors.text) {
        // bottomEnd is left out here, so the square corner sits on the sender's side, mirroring
        // the received shape.
        val shape = RoundedCornerShape(
            topStart = cornerRadius,
            topEnd = cornerRadius,
            bottomStart = cornerRadius
        )

        val borderShape = RoundedCornerShape(
            topStart = innerCornerRadius,
            topEnd = innerCornerRadius,
            bottomStart = innerCornerRadius
        )

        ChatMessageContent(
            item = item,
            shape = shape,
            borderShape = borderShape,
            onImageClicked = onImageClicked,
            color = AppTheme.colors.primary.copy(alpha = 0.15f)
        )
    }
}

@Composable
fun PriviRiaChatMessageCell(
    item: PriviRiaChatMessage,
    onImageClicked: (String) -> Unit
) {

    // Own messages keep a gap on the start side, received ones on the end side
    Box(modifier = Modifier
        .fillMaxWidth()
        .padding(start = if (item.isYours) 38.dp else 0.dp,
            end = if (item.isYours) 0.dp else 38.dp)

        , contentAlignment = if (item.isYours) Alignment.CenterEnd else Alignment.CenterStart
    )
    {
        // End alignment puts the time under the bubble's right edge on both sides.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {

            if (item.isYours)
                ChatMessageCellSentContent(item = item, onImageClicked = onImageClicked)
            else
                ChatMessageCellReceivedContent(item = item, onImageClicked = onImageClicked)

            Spacer(modifier = Modifier.height(5.dp))

            Text(
                text = item.formattedTime,
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.caption
            )
        }
    }
}

@Composable
private fun ChatMessageContent(
    modifier: Modifier = Modifier,
    item: PriviRiaChatMessage,
    shape: Shape,
    borderShape: Shape,
    color: Color,
    onImageClicked: (String) -> Unit
) {
    // The outer clip and background paint the bubble, and the 3dp padding leaves that tint showing
    // as a frame. The second clip with the inner shape rounds the image's corners to match the
    // frame.
    Column(
        modifier = modifier
            .clip(shape)
            .background(color = color, shape = shape)
            .padding(3.dp)
            .clip(borderShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // If both the image is absent and the text is empty, only the 3dp tinted padding is drawn.
        if (item.imageUrl != null)
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(item.imageUrl)
                    .applyDefaults(AppTheme.images.placeholderRes)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.5f)
                    .clickable { onImageClicked(item.imageUrl) },
                contentScale = ContentScale.Crop
            )
        // An image-only message shows just the framed picture, with no padded text area below it.
        if (item.text.isNotEmpty())
            Text(
                modifier = Modifier.padding(10.dp),
                text = item.text
            )
    }
}
