/*
 * Draws the rows of a room picker list in Compose. renderItem picks one of two layouts: a plain
 * title row for the entry whose id equals Room.getAnyValue(), or a fuller row with a thumbnail, a
 * title with an inline info icon, and a subtitle. Both layouts send row taps to onItemClicked and
 * show a check mark when selectedItems holds a room with the same id. The info icon calls
 * infoClicked, which does nothing until the owning screen assigns it. The last row gets rounded
 * bottom corners and no divider.
 */
package app.rooms2

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.text.buildAnnotatedString
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.rooms.Room
import app.picker.PickerScreenView
import app.main.Icons
import app.core.AppDimens
import ui.theme.AppTheme
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.applyDefaults
import app.compose.extensions.conditional
import app.compose.extensions.clickableRipple
import app.compose.extensions.roundedCorners

class RoomPickerView(context: Context, lifecycleOwner: LifecycleOwner)
    : PickerScreenView(context, lifecycleOwner)
{

    /**
     * Starts as a no-op, so info taps are ignored until the screen sets its own handler.
     */
    var infoClicked: (Room) -> Unit = ::ignoreClick

    init {
        isPullToRefreshEnabled = false
    }

    /**
     * Row for the special entry: title only, and the check mark with its spacer is added to the
     * layout only when selected, so an unselected row gives the title the full width.
     */
    @Composable
    private fun drawAnyItemCell(room: Room) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onItemClicked(room) }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = room.title,
                modifier = Modifier
                    .weight(1F),
                color = AppTheme.colors.text,
                style = AppTheme.typography.titleMedium,
            )

            // Selection is matched by id, so any Room object carrying the same id counts as
            // selected.
            val isSelected = selectedItems.any { it.id == room.id }
            if (isSelected) {
                Spacer(modifier = Modifier.width(10.dp))
                Image(
                    painter = painterResource(Icons.checked),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(AppTheme.colors.primary),
                )
            }
        }
    }

    /**
     * Full room row: a 66 dp cropped thumbnail from firstImageUrl, a text column that takes the
     * remaining width, and a trailing check mark.
     */
    @Composable
    private fun drawRoomCell(room: Room) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onItemClicked(room) }
                .padding(horizontal = AppDimens.horizontalPadding, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(room.firstImageUrl)
                    .applyDefaults(AppTheme.images.placeholderRes)
                    .build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(66.dp)
                    .clip(AppTheme.shapes.small)
            )
            Spacer(modifier = Modifier.width(15.dp))
            Column(
                modifier = Modifier
                    .weight(1F)
            ) {

                // Once the title wraps to two lines, the subtitle is limited to one line.
                var linesCount by remember { mutableStateOf(0) }

                // The non-breaking space before the placeholder keeps the info icon on the same
                // line as the last word of the title.
                val text = remember {
                    buildAnnotatedString {
                        append(room.title)
                        append('\u00A0')
                        appendInlineContent(id = "imageId")
                    }
                }

                // Maps the placeholder id to a 26×14 sp slot centred on the text line, and the
                // icon drawn there fills the slot's height.
                val inlineContent = remember {
                    mapOf(
                        Pair(
                            // The "imageId" placeholder in the text is replaced by the composable
                            // given in the [InlineTextContent] object.
                            "imageId",
                            InlineTextContent(
                                // Placeholder tells text layout the expected size and vertical alignment of
                                // children composable.
                                Placeholder(
                                    width = 26.sp,
                                    height = 14.sp,
                                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                                )
                            ) {
                                // The icon has its own unbounded 14 dp ripple, so a tap on it
                                // calls infoClicked and not the row's onItemClicked.
                                Image(
                                    painter = painterResource(id = Icons.info),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .clickableRipple(bounded = false, radius = 14.dp) { infoClicked(room) }
                                        .fillMaxHeight(),
                                    colorFilter = ColorFilter.tint(AppTheme.colors.icon),
                                )
                            }
                        ))
                }

                // Each layout pass stores the line count, which is at most 2 because of maxLines.
                // When the count changes, the subtitle below recomposes with a new line limit.
                Text(
                    text = text,
                    inlineContent = inlineContent,
                    style = AppTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { linesCount = it.lineCount }
                )
                // An empty subtitle adds neither the text nor its 5 dp spacer.
                if (room.subtitle.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(5.dp))
                    // Example: a one-line title gives linesCount 1, so the subtitle may take 2
                    // lines. A wrapped title gives 2 and cuts the subtitle to 1, so the column
                    // shows at most three text lines. Before the first layout the count is 0,
                    // which also allows 2.
                    Text(
                        text = room.subtitle,
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (linesCount >= 2) 1 else 2,
                    )
                }
            }

            Spacer(modifier = Modifier.width(10.dp))

            val isSelected = selectedItems.any { it.id == room.id }
            // Unlike the special row, the check mark is always laid out and only hidden with alpha
            // 0. The text column therefore keeps the same width whether or not the room is
            // selected.
            Image(
                painter = painterResource(Icons.checked),
                contentDescription = null,
                modifier = Modifier.alpha(if (isSelected) 1F else 0F),
                colorFilter = ColorFilter.tint(AppTheme.colors.primary),
            )
        }
    }

    /**
     * Called once per list index. It casts the item to Room, so a non-Room item in items would
     * throw ClassCastException here.
     */
    @Composable
    override fun renderItem(index: Int) {
        val item = items[index] as Room
        val isLast = index == items.lastIndex

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .conditional(isLast) { roundedCorners(VerticalAlignment.BOTTOM) }
                .background(Color.White),
            horizontalAlignment = Alignment.Start
        ) {

            // The special entry is recognised by comparing its id with Room.getAnyValue(), not by
            // its position in the list.
            if (item.id == Room.getAnyValue()) {
                drawAnyItemCell(item)
            } else {
                drawRoomCell(item)
            }

            // Dividers appear only between rows and are indented by the horizontal padding, so
            // they line up with the row content.
            if (!isLast) {
                Divider(
                    color = AppTheme.colors.divider,
                    startIndent = AppDimens.horizontalPadding
                )
            }
        }

    }



    /**
     * Default target of infoClicked, which takes the room and ignores it.
     */
    private fun ignoreClick(room: Room) {}

}
