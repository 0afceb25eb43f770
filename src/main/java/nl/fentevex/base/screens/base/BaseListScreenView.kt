/*
 * Builds a list screen inside a Compose view hosted by the screen base class, driven entirely by
 * observable state properties that callers set and by callback properties the screen invokes. The
 * content is set once during construction: a top bar, then a swipe-refresh container holding the
 * lazy list and the empty-state message, followed by the loading overlay and any visible alert.
 * Subclasses supply each row through renderItem and may override padding, modifiers, keys or any
 * render step. A pending scrollToIndex is consumed once after composition, and scroll positions
 * are reported through onScrolled on every composition of the list.
 */
package nl.fentevex.base.screens.base

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.main.StringIds
import app.ui.compose.EmptyText
import app.ui.compose.LazyListScrollState
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.ScrollToTopOnItemsChange
import app.ui.compose.topAppBarAndStatusBar
import app.util.getStringResource
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * Abstract base view for screens that display a list of items.
 * Handles swipe-to-refresh, an optional back button, a load-more cell and
 * scroll position tracking.
 */
abstract class BaseListScreenView<T : Any>(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Each mutableStateOf-backed property is read during composition, so assigning a new value
     * recomposes the parts of the screen that read it.
     */
    var showBackButton by mutableStateOf(true)
    var items: SnapshotStateList<T> = mutableStateListOf()
    var title by mutableStateOf("")
    var isLoadingOverlay by mutableStateOf(false)
    var isRefreshing by mutableStateOf(false)
    var isPullToRefreshEnabled by mutableStateOf(true)
    var showLoadMore by mutableStateOf(false)
    /**
     * A value of -1 or below means no scroll is pending; any non-negative index is consumed once
     * and then reset.
     */
    var scrollToIndex by mutableStateOf(-1)
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    var onBackButtonClicked: () -> Unit = {}
    var onRefreshPulled: () -> Unit = {}
    var scrolled: (firstVisibleIndex: Int, lastVisibleIndex: Int, lazyListState: LazyListState) -> Unit = { _, _, _ -> }
    var onItemClicked: (T) -> Unit = { }

    /**
     * Resolved from the context once, when the instance is constructed.
     */
    open val emptyListText: String = context.getStringResource(StringIds.empty_list_text)

    private var firstVisibleIndex = 0
    private var firstVisibleOffset = 0

    @Composable
    open fun lazyListContentPadding(): PaddingValues = PaddingValues(0.dp)

    open fun Modifier.lazyListModifier(): Modifier = this

    /**
     * Null leaves the lazy list to key rows by position; an override must return a unique key for
     * each index, including the load-more index.
     */
    open val lazyListKeyFunc: ((Int) -> Any)? get() = null

    @Composable
    protected abstract fun renderItem(index: Int)

    /**
     * The load-more cell adds one row past the data, so 10 items with showLoadMore true gives a
     * count of 11.
     */
    open fun getItemCount(): Int = items.size + if (showLoadMore) 1 else 0

    protected open fun onScrolled(
        firstVisibleIndex: Int,
        lastVisibleIndex: Int,
        lazyListState: LazyListState
    ) {
        scrolled(firstVisibleIndex, lastVisibleIndex, lazyListState)
    }

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Runs before setContent so that the view is configured before the composition is
        // installed.
        setupView(composeView)

        composeView.setContent {
            provideTheme {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    renderTopBar()

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(AppTheme.colors.background),
                        contentAlignment = Alignment.TopStart
                    ) {
                        renderContent()
                    }
                }
                // The overlay and the alert are composed after the main column, so they are
                // emitted after the top bar and the list.
                animatedLoaderOverlay(isLoadingOverlay)

                alertHandler?.let {
                    if (it.isVisible) {
                        alertFromHandler(it)
                    }
                }
            }
        }
    }

    /**
     * With 10 items and showLoadMore true, only index 10 is treated as the load-more cell, and
     * renderLazyCell shows LoadMoreView for it.
     */
    open fun isLoadMoreItem(index: Int): Boolean = showLoadMore && index >= items.size

    @Composable
    protected open fun renderTopBar() {
        // When showBackButton is false, a null navigation icon is passed and no back button is
        // drawn.
        val backContent: (@Composable () -> Unit)? = if (showBackButton) {
            { backButton { onBackButtonClicked() } }
        } else null

        topAppBarAndStatusBar(
            title = {
                Text(
                    text = title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            },
            navigationIcon = backContent
        )
    }

    @Composable
    protected open fun renderContent() {
        renderSwipeRefreshAndList()
    }

    @Composable
    protected open fun renderEmptyState() {
        // Hidden while a refresh is running, so a list that is cleared before reloading shows the
        // spinner rather than the empty message.
        val isEmpty = items.isEmpty() && !isRefreshing
        if (!isEmpty) return

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            EmptyText(
                text = emptyListText,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    @Composable
    protected open fun handleScrolled(
        lazyListState: LazyListState
    ) {
        // Keyed on the list state, so the same tracker survives recompositions and is only rebuilt
        // if a different LazyListState is passed in.
        val positionState = remember(lazyListState) {
            LazyListScrollState(lazyListState)
        }

        // The callback is invoked before recordScrollPosition, so it reads the tracker before the
        // current position is stored.
        onScrolled(
            firstVisibleIndex = positionState.getLastVisibleIndex(),
            lastVisibleIndex = positionState.getScrollDirection(),
            lazyListState = lazyListState
        )

        // The recorded tracker values are copied into the private fields after the callback runs.
        positionState.recordScrollPosition()
        firstVisibleIndex = positionState.getScrollTracker().width
        firstVisibleOffset = positionState.getScrollTracker().height
    }

    @Composable
    protected open fun renderLazyCell(index: Int) {
        if (isLoadMoreItem(index)) {
            LoadMoreView()
        } else {
            renderItem(index)
        }
    }

    private fun buildLazyList(scope: LazyListScope) {
        // Uses the count-based items overload, so every row, including the load-more cell, goes
        // through renderLazyCell with its index.
        scope.items(
            count = getItemCount(),
            key = lazyListKeyFunc
        ) {
            renderLazyCell(it)
        }
    }

    private fun scrollToIndexIfRequested(scope: CoroutineScope, listState: LazyListState) {
        if (scrollToIndex < 0) return
        // The index is captured and the request cleared before launching, so the next SideEffect
        // returns early instead of starting the animation again. For example, 5 becomes -1 and the
        // list animates to item 5.
        val index = scrollToIndex
        scrollToIndex = -1
        scope.launch {
            listState.animateScrollToItem(index)
        }
    }

    @Composable
    open fun renderLazyList() {
        val listState = rememberLazyListState()
        val coroutineScope = rememberCoroutineScope()

        ScrollToTopOnItemsChange(listState, items.toList())
        handleScrolled(listState)
        // SideEffect runs after each successful composition, so a scroll request set while the
        // list is on screen is handled after the next recomposition.
        SideEffect {
            scrollToIndexIfRequested(coroutineScope, listState)
        }

        val baseModifier = Modifier.fillMaxSize()
        // A subclass's lazyListModifier receives fillMaxSize as its receiver and chains its own
        // modifiers after it.
        val modifier = baseModifier.lazyListModifier()
        val contentPadding = lazyListContentPadding()

        LazyColumn(
            modifier = modifier,
            state = listState,
            contentPadding = contentPadding,
            content = {
                buildLazyList(this)
            }
        )
    }

    @Composable
    protected fun renderSwipeRefreshAndList() {
        // The empty state is composed after the list inside the same container, so its centred
        // message shares the space of the empty list.
        renderSwipeRefreshContainer(
            modifier = Modifier,
            content = {
                renderLazyList()
                renderEmptyState()
            }
        )
    }

    @Composable
    protected open fun renderSwipeRefreshContainer(
        modifier: Modifier,
        content: @Composable () -> Unit
    ) {
        // The refreshing flag is passed each time this composes, so setting isRefreshing to false
        // ends the spinner that a pull started.
        val swipeRefreshState = rememberSwipeRefreshState(isRefreshing)
        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = { onRefreshPulled() },
            modifier = modifier,
            swipeEnabled = isPullToRefreshEnabled,
            content = content
        )
    }
}
