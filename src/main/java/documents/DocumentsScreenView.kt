/*
 * Shows a scrollable list of documents inside the shared text-page screen. One keyed header item
 * stacks the optional image header, the title header, the below-header content, an optional
 * digital-only switch and a section header, and one tappable row per document follows it. Data
 * comes in through Compose state fields, and taps go out only through the two callback fields. On
 * each composition, ScrollOffset turns the list position into scrollOffset, which
 * renderAppAndStatusBar receives along with the measured image size.
 */
package documents

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.R
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMSwitchWithTitleAndDescription
import core.AppConfig
import app.core.AppDimens
import app.compose.extensions.VerticalAlignment
import extensions.conditional
import extensions.shadowWithGravity
import extensions.withDensity
import app.ixvario.model.Document
import nl.fentevex.base.screens.textpage.TextPageScreenView
import ui.theme.AppTheme

class DocumentsScreenView(context: Context, lifecycleOwner: LifecycleOwner) : TextPageScreenView(context, lifecycleOwner) {

    /**
     * This is a snapshot-state list, so adding or removing documents recomposes renderContent.
     * Cell compares each row with the first and last entries to choose its shadows and divider.
     */
    val items = mutableStateListOf<Document>()
    /**
     * ScrollOffset writes this during renderContent, and renderContent then passes it to
     * renderAppAndStatusBar.
     */
    var scrollOffset by mutableStateOf(0.0f)
    var isLoaded by mutableStateOf(false)
    /**
     * The switch only displays this value. Toggling calls onOnlineOnlyClicked with the negated
     * value, so the switch moves only after something writes the new value back here.
     */
    var isOnlineOnly by mutableStateOf(false)
    var onOnlineOnlyClicked: (Boolean) -> Unit = {}
    var onDocumentClicked: (Document) -> Unit = {}

    @Composable
    private fun Cell(item: Document) {
        // Position is found by equality with the list's ends, not by index. A single document is
        // both first and last, so it gets both shadows and no divider.
        val isFirst = item == items.firstOrNull()
        val isLast = item == items.lastOrNull()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .conditional(isFirst) { shadowWithGravity(VerticalAlignment.BOTTOM) }
                .conditional(isLast) { shadowWithGravity(VerticalAlignment.TOP) }
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
        ) {
            // Padding is applied after clickable, so the padded area also responds to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onDocumentClicked(item) }
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_document),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(AppTheme.colors.icon),
                )
                // weight(1f) gives the title all the remaining width, which keeps the arrow pinned
                // to the row's right edge.
                Text(
                    text = item.title,
                    modifier = Modifier
                        .weight(1.0f)
                        .padding(horizontal = 10.dp),
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body,
                )
                Image(
                    painter = painterResource(R.drawable.ic_arrow_right),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(AppTheme.colors.icon),
                )
            }

            // The last row has no divider, so its bottom edge is left to the top shadow. The other
            // dividers are indented by the horizontal padding.
            if (!isLast) {
                Divider(
                    color = AppTheme.colors.divider,
                    startIndent = AppDimens.horizontalPadding,
                )
            }
        }
    }

    @Composable
    private fun DigitalOnlyToggle() {
        val padding = PaddingValues(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding)
        val title = stringResource(R.string.digital_only_title)
        val description = stringResource(R.string.digital_only_description)
        val isChecked = isOnlineOnly
        // This requests the opposite of the current field value rather than the value the switch
        // reports.
        val changed: () -> Unit = { onOnlineOnlyClicked(!isOnlineOnly) }

        ZMSwitchWithTitleAndDescription(
            contentPadding = padding,
            title = title,
            description = description,
            checked = isChecked,
            onChange = changed,
        )
    }

    @Composable
    private fun ScrollOffset(listSate: LazyListState, initialOffset: IntSize) {
        // remember keeps the same derived object across recompositions, so this composable re-runs
        // only when the index itself changes.
        val firstVisibleIndex by remember { derivedStateOf { listSate.firstVisibleItemIndex } }
        val firstVisibleOffset by remember { derivedStateOf { listSate.firstVisibleItemScrollOffset } }

        // Once the header item is scrolled away, the offset is the full image height
        scrollOffset = if (firstVisibleIndex > 0) {
            // With an image header measured at 240 px, scrolling 120 px into the header item gives
            // 120. Once index 1 or later is first visible, the value stays at 240. If the image
            // was never measured, it is 0.
            initialOffset.height.toFloat()
        } else {
            firstVisibleOffset.toFloat()
        }
    }

    @Composable
    override fun renderContent(showRingerModeChange: Boolean) {
        // renderAppAndStatusBar receives appBarSize as a state holder. The header item reads its
        // height to size the image header's top bar. Both sizes start at zero until measured.
        val appBarSize = remember { mutableStateOf(IntSize.Zero) }
        val imageSize = remember { mutableStateOf(IntSize.Zero) }

        val listState = rememberLazyListState()
        val imageOffset = imageSize.value
        // This runs before renderAppAndStatusBar, so the offset written to scrollOffset is the one
        // passed on in the same pass.
        ScrollOffset(listState, imageOffset)

        renderAppAndStatusBar(showRingerModeChange, scrollOffset, appBarSize, imageSize.value)

        // Main content area
        Column(modifier = Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top) {
            if (isContentVisible) {
                // This is the list of items
                renderSwipeRefresh(modifier = Modifier.fillMaxWidth().weight(1f), showImage = showRingerModeChange) {
                    LazyColumn(
                        modifier = Modifier.fillMaxHeight(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = AppDimens.verticalPadding),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The fixed key keeps the header's identity stable when the document list
                        // changes.
                        item(key = "header") {
                            if (showRingerModeChange) {
                                // The app bar height is measured in pixels and converted to dp for
                                // the header's top bar height.
                                val imageHeight = withDensity { appBarSize.value.height.toDp() }
                                // Measuring here feeds imageSize, which ScrollOffset uses as the
                                // offset once the header scrolls away.
                                renderImageHeader(modifier = Modifier.onSizeChanged { imageSize.value = it }, topBarHeight = imageHeight, imageUrl = imageUrl)
                            }
                            if (shouldShowTitleHeader) {
                                renderTitleHeader()
                            }
                            // Inside the lazy item scope, the enclosing Column scope must be named
                            // explicitly to call this Column-scoped function.
                            this@Column.renderBelowHeadersContent()

                            // The switch appears only when the user setting allows it and isLoaded
                            // has been set.
                            if (AppConfig.currentUserSettings.documentsOnlineOnlyEnabled && isLoaded) {
                                DigitalOnlyToggle()
                            }

                            if (title.isNotEmpty()) {
                                ListSectionHeader(title = title)
                            }
                        }

                        // Document rows are shown only under a non-empty title, the same condition
                        // that shows the section header.
                        if (title.isNotEmpty()) {
                            if (items.isNotEmpty()) {
                                // Rows are keyed by document id, and LazyColumn requires every key
                                // to be unique, so duplicate ids in items fail at layout.
                                items(
                                    count = items.size,
                                    key = { items[it].id },
                                    contentType = { null },
                                ) { index ->
                                    Cell(items[index])
                                }
                            } else {
                                item {}
                            }
                        }
                    }
                }

                // Because the refresh area takes weight(1f), the footer sits below it at the
                // bottom of the column.
                renderFooterContent()
            }
        }
    }
}
