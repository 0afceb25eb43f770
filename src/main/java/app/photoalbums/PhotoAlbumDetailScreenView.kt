/*
 * Shows one photo album as a six-column scrolling grid. The grid holds a full-width header image,
 * a title and an optional selection count, then the photos in a repeating 2-3-1 row pattern, then
 * rows for the empty message and for load-more. Shared Compose state (photoAlbum, selectedIds and
 * the base screen's items, isRefreshing and scrollToIndex) drives the layout. Tapping and ordering
 * reach the host through callback properties. Sizes measured by onSizeChanged flow into imageSize
 * and topBarAndStatusBarSize, which drive the top bar fade and the header gradient. Each
 * composition of renderLazyList recomputes spans, handles a pending scroll request and checks
 * whether to request more items.
 */
package app.photoalbums

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.ui.compose.EmptyText
import app.ui.compose.ZMButton
import app.ui.compose.NavigationBackButton
import app.core.AppDimens
import coil.compose.AsyncImage as PhotoImage
import kotlinx.coroutines.launch
import app.main.R
import nl.fentevex.base.screens.base.BaseListScreenView
import nl.fentevex.base.screens.base.LoadMoreView
import nl.fentevex.base.screens.textpage.titleHeader
import nl.fentevex.base.screens.textpage.titleRow
import ui.theme.AppTheme
import app.compose.extensions.applyDefaults
import app.compose.extensions.footerButton
import util.withDensity
import kotlin.math.min
import app.core.Dimens

/**
 * Extends the base list screen with PhotoItem rows but lays them out itself in a grid, so the base
 * row and empty-state hooks are left empty.
 */
class PhotoAlbumDetailScreenView
    (
        context: Context,
        lifecycleOwner: LifecycleOwner,
    ) : BaseListScreenView<PhotoItem>(context, lifecycleOwner) {

    // A null album leaves the title empty and hides the selection controls, since canOrderPhotos
    // then evaluates false.
    var photoAlbum: PhotoAlbum? by mutableStateOf(null)
    
    // Track selected photo IDs
    var selectedIds: SnapshotStateList<String> = mutableStateListOf()
    
    // UI state
    private var imageSize by mutableStateOf(IntSize(0, 0))
    // Written by onSizeChanged on the top bar and 0 until first layout; while 0, the bar stays
    // transparent at the top and the header gradient is only 20dp high.
    var topBarAndStatusBarSize by mutableStateOf(IntSize(0, 0))
    // Being derived state, the footer appears or disappears as soon as photoAlbum changes.
    private val showFooter by derivedStateOf { canOrderPhotos }
    private val canOrderPhotos by derivedStateOf { photoAlbum?.canOrderPhotos == true }
    
    // Repeating row pattern: number of items per row in a grid of columnCount columns
    private val spanPattern = listOf(2, 3, 1)
    // Spans are columnCount divided by a pattern entry, so each entry must divide 6 for a row to
    // fill exactly.
    private val columnCount = 6
    
    // Positions within one pattern cycle whose start corners stay square
    private val verticalPaddingPositions = setOf(0, 2, 5)
    // Positions within one pattern cycle whose end corners stay square
    private val verticalPaddingPositionsBottom = setOf(1, 4, 5)
    
    // Number of items in one pattern cycle
    private val patternLength = spanPattern.sum()
    // Walks the items in order and gives each one a span of columnCount divided by its row length.
    // It moves to the next pattern entry once the current row has its item count, wrapping after
    // the last entry. With pattern 2,3,1, items 0-1 span 3, items 2-4 span 2, item 5 spans 6, and
    // item 6 starts again at span 3. The first element of each pair equals its list position.
    private fun calculateSpans(totalItems: Int = items.size, pattern: List<Int>): List<Pair<Int, Int>> {
        val result = mutableListOf<Pair<Int, Int>>()
        var patternIndex = 0
        var patternCount = 0
        (0 until totalItems).forEach { index ->
            if (patternCount == pattern[patternIndex]) {
                patternIndex = if (patternIndex == pattern.size - 1) 0 else patternIndex + 1
                patternCount = 0
            }
            result += Pair(
                index,
                (columnCount / pattern[patternIndex])
            )
            patternCount += 1
        }
        return result
    }
    
    // Grid span of every item as (index, span) pairs
    private var itemSpans: List<Pair<Int, Int>> = emptyList()
    
    // Action callbacks with default implementations
    var onHeaderImageClicked: () -> Unit = {  }
    // Fired by the footer button, which is enabled only while at least one photo is selected.
    var onOrderPhotoButtonClicked: () -> Unit = { }
    var onShouldLoadMore: () -> Unit = { }
    // Chosen over onHeaderImageClicked when the album has a non-empty youtubeCode.
    var onVideoPlayButtonClicked = {  }

    // The top bar is drawn by appAndStatusBar from renderLazyList so its alpha can follow the
    // grid's scroll state.
    @Composable
    override fun renderTopBar() {

    }

    @Composable
    override fun renderContent() {
        Column( modifier = Modifier
            .fillMaxSize()) {
            // The weight gives the list all the height the footer does not take, keeping the
            // footer at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                renderSwipeRefreshAndList()
            }
            if (showFooter) {
                footer()
            }
        }
    }

    // An empty album is shown by a text row inside the grid, below the header.
    @Composable
    override fun renderEmptyState() {
    }
    
    @Composable
    override fun renderLazyList() {
        val gridState = rememberLazyGridState()
        val scope = rememberCoroutineScope()
        // Recomputed on every composition so the spans match the current item count before the
        // grid reads them.
        itemSpans = calculateSpans(pattern = spanPattern)
        lazyGridShouldLoadMore(lazyGridState = gridState, itemsCount = items.size)
        // Runs after each successful composition, so the scroll is launched only once the grid
        // with the current items is committed.
        SideEffect {
            if (scrollToIndex >= 0) {
                val firstVisibleItemIndex = itemSpans.indexOfFirst { it.first == scrollToIndex }
                // The index is reset before scrolling so the request is handled once. An unmatched
                // index (-1) never scrolls. Photos start at grid index 3, after the header items.
                scrollToIndex = -1
                if (firstVisibleItemIndex >= 0) {
                    scope.launch {
                        gridState.scrollToItem(firstVisibleItemIndex + 3)
                    }
                }
            }
        }
        
        // Passes gridState so the bar's alpha is recomputed as the grid scrolls.
        appAndStatusBar(gridState)
        Box(modifier = Modifier.fillMaxSize()) {
            val bottomInsets = WindowInsets(bottom = Dimens.listBottomPadding)
            // Without the footer, the grid itself must clear the navigation bar; with it, the
            // footer sits below the grid and the extra inset is left out.
            val contentInsets = if (!showFooter) bottomInsets.add(WindowInsets.navigationBars) else bottomInsets
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = contentInsets.asPaddingValues(),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The three header items take grid indexes 0-2 even when their content is empty,
                // which is why photo indexes are offset by 3 here and in lazyGridShouldLoadMore.
                item(
                    span = { GridItemSpan(columnCount) }
                ) {
                    headerImage()
                }
                item(
                    span = { GridItemSpan(columnCount) }
                ) {
                    headerTitle()
                }
                item(
                    span = { GridItemSpan(columnCount) }
                ) {
                    if (canOrderPhotos) photoSelectionHeader()
                }
                // Spans are looked up in itemSpans by index; an index that is not found falls back
                // to a full-width row.
                items(
                    count = items.size,
                    span = { index ->
                        GridItemSpan(itemSpans.firstOrNull { it.first == index }?.second ?: columnCount)
                    }
                ) { index ->
                    gridItemCell(index)
                }
                item(
                    span = { GridItemSpan(columnCount) }
                ) {
                    // Hidden while a refresh runs so the empty message does not show before
                    // loading ends.
                    if (items.isEmpty() && !isRefreshing) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            EmptyText(text = emptyListText, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
                item(
                    span = { GridItemSpan(columnCount) }
                ) {
                    if( showLoadMore ) LoadMoreView()
                }
            }
        }

    }

    @Composable
    override fun renderItem( index: Int) {

    }
    
    @Composable
    override fun renderSwipeRefreshContainer(
        modifier: Modifier,
        content: @Composable () -> Unit
    ) {
        val isRefreshing = isRefreshing
        val swipeRefreshState = rememberSwipeRefreshState(isRefreshing)
        val statusBars = WindowInsets.statusBars
        val isPullToRefreshEnabled = isPullToRefreshEnabled
        // The status bar inset is converted to dp so the indicator sits 40dp below it;
        // clipIndicatorToPadding false keeps it from being cut off inside that padding.
        val statusBarHeight = withDensity { statusBars.getTop(this).toDp() }
        
        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = { onRefreshPulled() },
            modifier = modifier,
            swipeEnabled = isPullToRefreshEnabled,
            indicatorPadding = PaddingValues(top = statusBarHeight + 40.dp),
            indicator = { state, trigger ->
                SwipeRefreshIndicator(state = state, refreshTriggerDistance = trigger)
            },
            clipIndicatorToPadding = false,
            content = content,
        )
    }
    
    // Draws one photo tile whose corner shape depends on its position in the 6-item pattern cycle.
    // Index 7 gives position 1, with 8dp start corners and square end corners. Position 3 keeps
    // all four corners rounded. Position 5, the full-width row, is square on all sides.
    @Composable
    private fun gridItemCell( index: Int) {
        val photo = items[index]
        val isPrimaryVertical = remember(index) { verticalPaddingPositions.contains(index % patternLength) }
        val isSecondaryVertical = remember(index) { verticalPaddingPositionsBottom.contains(index % patternLength) }
        val startRadius = remember(isPrimaryVertical) { if (isPrimaryVertical) 0.dp else 8.dp }
        val endRadius = remember(isSecondaryVertical) { if (isSecondaryVertical) 0.dp else 8.dp }
        // RoundedCornerShape takes topStart, topEnd, bottomEnd and bottomStart, so both start
        // corners share one radius and both end corners the other.
        val modifier = Modifier
            .aspectRatio(1.356f)
            .clickable { dispatchItemClick(photo) }
            .clip(RoundedCornerShape(startRadius, endRadius, endRadius, startRadius))
            .background(Color(0xFFEEEEEE))
        Box( modifier = modifier) {
            PhotoImage(
                modifier = Modifier.fillMaxSize(),
                model = photo.image, contentDescription = null,
                contentScale = ContentScale.Crop,
            )
            if (canOrderPhotos) {
                // Keying on a copy of selectedIds makes the cell read the list during composition
                // and recompute when any id is added or removed.
                val isSelected = remember(selectedIds.toList(), photo) { selectedIds.contains(photo.id) }
                SelectionToggle(
                    modifier = Modifier.padding(7.dp).align(Alignment.TopEnd),
                    isSelected = isSelected,
                    onClick = { toggleItemSelection(photo) },
                )
            }
        }
    }

    private fun dispatchItemClick(photo: PhotoItem) {
        onItemClicked(photo)
    }

    // A non-empty youtubeCode sends the tap to the video callback; otherwise, including when the
    // album is null, it goes to the image callback.
    private fun onHeaderClicked() {
        if (!photoAlbum?.youtubeCode.isNullOrEmpty()) onVideoPlayButtonClicked.invoke() else onHeaderImageClicked.invoke()
    }

    // The id list is used as a set: a tap removes an id that is present or appends one that is
    // missing, so this path never adds an id twice.
    private fun toggleItemSelection(photo: PhotoItem) {
        if (selectedIds.contains(photo.id)) {
            selectedIds.remove(photo.id)
        } else {
            selectedIds.add(photo.id)
        }
    }
    
    @Composable
    fun photoSelectionHeader(modifier: Modifier = Modifier) {
        // The count is passed as the format argument, and the singular string is used only for
        // exactly one selected photo.
        val selectionText = stringResource(
            if (selectedIds.size == 1) R.string.photos_selected_single else R.string.photos_selected_multiple,
            selectedIds.size
        )
        // Muted subtitle colour while nothing is selected.
        val textColor = if (selectedIds.size == 0) AppTheme.colors.subtitle else AppTheme.colors.text
        
        Text(
            text = selectionText,
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.horizontalPadding, vertical = 10.dp),
            color = textColor,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTheme.typography.body,
        )
    }

    // Draws the top bar, whose background and shadow alpha rise from 0 to 1 as the header image
    // scrolls under it.
    @Composable
    private fun appAndStatusBar(lazyGridState: LazyGridState) {
        val scrollOffset = remember { derivedStateOf { lazyGridState.firstVisibleItemScrollOffset.toFloat() } }
        val firstVisibleIndex = remember { derivedStateOf { lazyGridState.firstVisibleItemIndex } }

        // The bar becomes opaque while the header image scrolls out of view
        val alpha = if (firstVisibleIndex.value == 0) {
            if (imageSize.height > 0 && topBarAndStatusBarSize.height > 0 && firstVisibleIndex.value == 0) {
                // The bar turns opaque once the offset reaches the image height minus the bar
                // height. For example, an image of 1000px and a bar of 200px give 400/800 = 0.5 at
                // an offset of 400px, and 1 from 800px on.
                min(1f, scrollOffset.value / (imageSize.height.toFloat() - topBarAndStatusBarSize.height))
            } else {
                0f
            }
        } else {
            1f
        }

        // The measured bar size is written back to topBarAndStatusBarSize, which feeds both this
        // alpha and the header gradient height.
        topAppBarAndStatusBarWithPartShadow(
            modifier = Modifier.onSizeChanged { topBarAndStatusBarSize = it },
            navigationIcon = {
                NavigationBackButton {
                    onBackButtonClicked()
                }
            },
            backgroundColor = AppTheme.colors.topBar.copy(alpha = alpha),
            shadowAlpha = alpha,
        )
    }
    
    // A full-width header with the same 1.356 aspect ratio as the tiles; its measured size goes
    // into imageSize for the top bar fade.
    @Composable
    fun headerImage() {
        Box(
            modifier = Modifier
                .aspectRatio(1.356f)
                .fillMaxSize()
                .onSizeChanged { imageSize = it }
                .clickable { onHeaderClicked() }
        ) {
            val imageModifier = Modifier.fillMaxSize().background(Color(0xFFEEEEEE))
            val request = ImageRequest.Builder(LocalContext.current)
                .data(photoAlbum?.imageUrl)
                .applyDefaults(AppTheme.images.placeholderRes)
                .build()

            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = imageModifier,
                contentScale = ContentScale.Crop,
            )
            // Gradient behind the top bar and status bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(withDensity { topBarAndStatusBarSize.height.toDp() } + 20.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.6f), Color.Black.copy(alpha = 0f))
                        )
                    )
            )
            // The play icon uses the same condition as onHeaderClicked, so it appears exactly when
            // a tap would fire the video callback.
            if (!photoAlbum?.youtubeCode.isNullOrEmpty()) {
                Image(
                    painter = painterResource(R.drawable.ic_play),
                    contentDescription = null,
                    modifier = Modifier.width(50.dp).height(50.dp).align(Alignment.Center),
                )
            }
        }
    }
    
    // Missing album fields render as an empty title and a null subtitle.
    @Composable
    fun headerTitle() {
        titleHeader(
            modifier = Modifier.fillMaxWidth().padding(bottom = 5.dp),
            indicator = true,
            titleRow = {
                titleRow(title = photoAlbum?.title ?: "")
            },
            subtitle = photoAlbum?.displayDate,
        )
    }

    @Composable
    private fun footer() {
        // Disabled until at least one photo is selected.
        ZMButton(
            onClick = {
                invokeOrderPhotos()
            },
            modifier = Modifier.footerButton(),
            enabled = selectedIds.isNotEmpty(),
            content = {
                Text(text = stringResource(R.string.order_photos))
            },
        )
    }
    
    private fun invokeOrderPhotos() {
        onOrderPhotoButtonClicked.invoke()
    }

    // Scroll position seen in the previous composition
    private class ScrollPositionState {
        /**
         * Plain fields rather than state, so writing them during composition triggers no
         * recomposition.
         */
        var firstVisibleIndex: Int = 0
        var firstVisibleOffset: Int = 0
    }

    // Calls onShouldLoadMore when the end of the grid is in view and the user is scrolling
    // forward, or when the grid sits untouched at the very top. The scroll direction comes from
    // comparing the current first visible position with the one stored during the previous
    // composition. Because the check runs during composition, the callback can fire on several
    // consecutive compositions while the condition holds.
    @Composable
    fun lazyGridShouldLoadMore(
        lazyGridState: LazyGridState,
        itemsCount: Int,
    ) {
        val scrollPositionState = remember { ScrollPositionState() }

        // Reading layoutInfo through derived state makes this composable run again whenever the
        // grid lays out or scrolls.
        val layoutInfo by remember { derivedStateOf { lazyGridState.layoutInfo } }
        val firstVisibleItemIndex by remember { derivedStateOf { lazyGridState.firstVisibleItemIndex } }
        val firstVisibleItemOffset by remember { derivedStateOf { lazyGridState.firstVisibleItemScrollOffset } }

        // Grid index of the last visible item, counting the three header items; 0 when nothing is
        // laid out.
        fun takeLastVisibleItemsIndex(): Int {
            return layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        }

        val lastVisibleItemsIndex = takeLastVisibleItemsIndex()

        val firstVisibleItemIndexDiff = firstVisibleItemIndex - scrollPositionState.firstVisibleIndex

        val firstVisibleItemOffsetDiff = firstVisibleItemOffset - scrollPositionState.firstVisibleOffset

        // 1 when scrolled forward, -1 when scrolled back, 0 when unchanged
        val scrollDirection = when {
            // A change in the first visible index outranks the offset, which only decides when the
            // index is unchanged. For example, going from index 4 offset 300 to index 5 offset 10
            // counts as forward.
            firstVisibleItemIndexDiff == 0 -> when {
                firstVisibleItemOffsetDiff == 0 -> 0
                firstVisibleItemOffsetDiff > 0 -> 1
                else -> -1
            }
            firstVisibleItemIndexDiff > 0 -> 1
            else -> -1
        }

        // A photo's grid index is its photo index plus 3, so with 20 photos this holds once grid
        // index 20 (photo 17) is visible. With no photos and nothing laid out, both sides are 0,
        // so an untouched grid at the top requests a load.
        val shouldPreload = lastVisibleItemsIndex >= itemsCount
                && (scrollDirection >= 1 || (scrollDirection == 0 && firstVisibleItemIndex == 0 && firstVisibleItemOffset == 0))

        if (shouldPreload) {
            onShouldLoadMore.invoke()
        }

        // Stored last so the next composition measures its direction against this one.
        with(scrollPositionState) {
            firstVisibleIndex = firstVisibleItemIndex
            firstVisibleOffset = firstVisibleItemOffset
        }
    }
}
