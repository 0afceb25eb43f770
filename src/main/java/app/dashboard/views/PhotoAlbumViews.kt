/*
 * Renders the photo album section of the dashboard: a header whose action calls the store's
 * refresh callback, then one of three bodies chosen from the store's state. If there are items, a
 * horizontally scrolling row of album cards is shown, with card widths taken from the measured row
 * width and clicks passed back to the store with their album. If the list is empty, a loading view
 * is shown while loading, and otherwise an empty-state message. Each card pairs a cropped
 * thumbnail loaded through Coil with a title of at most two lines.
 */
package app.dashboard.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.main.R
import app.config.DashboardStructureItem
import app.core.Dimens
import app.photoalbums.PhotoAlbum
import ui.theme.AppTheme
import app.compose.extensions.applyDefaults
import app.compose.extensions.withDensity
import coil.compose.AsyncImage
import coil.request.ImageRequest

object PhotoAlbumViews {

    @Composable
    fun photoAlbumSection(
        viewModel: SyncedItemStore,
        dashboardStructureItem: DashboardStructureItem,
    ) {
        // animateContentSize animates the height change when the body switches between row,
        // loading view and empty message.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Dimens.sectionSpacing)
                .animateContentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DashboardSectionHeader(
                dashboardStructureItem,
                stringResource(R.string.photo_albums_title),
                AppTheme.colors.text,
                onAction = viewModel.onRefresh,
            )

            // The item check comes first, so albums already present stay visible during a reload
            // and the loading view appears only while the list is empty.
            if (viewModel.items.isNotEmpty()) {
                val listState = rememberLazyListState()
                // Holds the last measured row size in pixels. It starts at zero, so cards have
                // zero width until onSizeChanged reports the real size and triggers recomposition.
                var rowSize by remember { mutableStateOf(IntSize(0, 0)) }
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onSizeChanged { rowSize = it },
                    state = listState,
                    contentPadding = PaddingValues(horizontal = Dimens.screenPadding),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.Start),
                ) {
                    // For example, a 1080 px row gives each card 1080 × 0.36 ≈ 389 px, converted
                    // to dp with the current density. A little under three cards span the row.
                    items(viewModel.items) { album ->
                        photoAlbumListItem(
                            // Each card takes about a third of the row width.
                            modifier = Modifier.width(
                                with(LocalDensity.current) { (rowSize.width * 0.36f).toDp() }
                            ),
                            album = album,
                            onClick = { viewModel.onItemClick(album) },
                        )
                    }
                }
            } else if (viewModel.loading) {
                DashboardSectionLoading()
            } else {
                // The selected flag affects only which empty-state string is shown.
                renderEmptyMessage(
                    stringResource(
                        if (viewModel.selected) R.string.photo_albums_empty_selected else R.string.photo_albums_empty
                    )
                )
            }
        }
    }

    /**
     * The column is clipped to the card shape before clickable, so the click ripple stays inside
     * the card's corners.
     */
    @Composable
    private fun photoAlbumListItem(
        modifier: Modifier = Modifier,
        album: PhotoAlbum,
        onClick: () -> Unit = { },
    ) {
        Column(
            modifier = modifier
                .clip(AppTheme.shapes.card)
                .clickable { onClick() },
        ) {
            // The 1.34 aspect ratio sets the image height from the card width. The placeholder
            // background shows while the thumbnail is loading or missing.
            Box(
                modifier = Modifier
                    .aspectRatio(1.34f)
                    .background(AppTheme.colors.imagePlaceholderBackground, AppTheme.shapes.card)
                    .clip(AppTheme.shapes.card)
            ) {
                // A null contentDescription lets accessibility services skip the thumbnail, and
                // the title below names the album.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(album.thumbnailUrl)
                        .applyDefaults(AppTheme.images.placeholderRes)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(AppTheme.shapes.card),
                    contentScale = ContentScale.Crop,
                )
            }

            Spacer(modifier = Modifier.height(5.dp))

            // Reserve room for two lines of title text.
            val titleHeight = AppTheme.typography.caption.fontSize * 2.7
            // A fixed height keeps every card the same height whether the title wraps or not. For
            // example, a 12 sp caption gives 32.4 sp, converted to dp.
            Text(
                text = album.title,
                modifier = Modifier.height(withDensity { titleHeight.toDp() }),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTheme.typography.caption,
            )
        }
    }

}
