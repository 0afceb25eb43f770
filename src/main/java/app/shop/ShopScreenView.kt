/*
 * Builds the shop screen as a Compose view inside a hosted screen: a top bar with the title and
 * category tabs, a horizontal pager with one category list per page, and a footer button that
 * opens the order summary. Outside code fills categories and viewModels, which line up by index.
 * It sets the loading, back-button and alert flags through properties backed by Compose state, so
 * changes redraw the UI. Page changes flow from pagerState into HandlePageChange, which reports
 * them through onPageChanged and picks which view model is selected. moveToCategory drives the
 * pager from outside.
 */
package app.shop

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.catalog.Category
import app.ui.compose.ScrollToTopOnItemsChange
import app.compose.extensions.footerButton
import app.core.AlertDialog
import app.core.AppConfig
import app.main.R
import app.ui.compose.BackButton
import app.ui.compose.ClearFocusIfKeyboardCloses
import app.ui.compose.ListSectionHeader
import app.ui.compose.LoaderOverlay
import app.ui.compose.ZMTopTabBarItem
import app.ui.compose.ZMButton
import app.ui.compose.topAppBar
import app.ui.compose.ZMTopTabBar
import app.ui.compose.alertFromHandler
import app.ui.compose.ZMLazyListEmptyView
import ui.theme.AppTheme
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import kotlinx.coroutines.launch
import nl.fentevex.base.screens.base.ComposeHostScreen

@OptIn(ExperimentalPagerApi::class)
class ShopScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    val shopType: ShopType,
    val shopOrder: ShopOrder,
) : ComposeHostScreen(context, lifecycleOwner) {

    // region State
    val pagerState = PagerState()
    /**
     * Read by index together with viewModels, since the pager key reads categories[page]. It
     * therefore needs at least as many entries as viewModels.
     */
    val categories = mutableStateListOf<Category>()
    /**
     * The pager's page count comes from this list. Each entry serves the page at the same index.
     */
    var viewModels: List<ShopCategoryViewModel> = ArrayList()
    /**
     * moveToCategory launches its scroll here, so a pending scroll is cancelled when the lifecycle
     * owner is destroyed.
     */
    private val scrollScope = lifecycleOwner.lifecycleScope

    // Properties
    private val showBackButtonState = mutableStateOf(false)
    /**
     * Each property here wraps a mutableStateOf, so a write from outside recomposes every
     * composable that reads it.
     */
    var showBackButton: Boolean
        get() = showBackButtonState.value
        set(value) {
            showBackButtonState.value = value
        }

    private val loading = mutableStateOf(false)
    /**
     * Drives three things: the full-screen loader, the empty view and each page's swipe-refresh
     * indicator.
     */
    var isLoading: Boolean
        get() = loading.value
        set(value) {
            loading.value = value
        }

    private val alertHandlerState = mutableStateOf<AlertDialog?>(null)
    /**
     * Shown only while it is non-null and isVisible() returns true.
     */
    var alertHandler: AlertDialog?
        get() = alertHandlerState.value
        set(value) {
            alertHandlerState.value = value
        }
    // endregion State

    // region Callbacks
    var onPageChanged: (Int) -> Unit = {}
    var onBackButtonClicked: () -> Unit = {}
    var onGoToOrderSummaryButtonClicked: () -> Unit = {}
    // endregion Callbacks

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Runs before setContent, so the base screen's setup is done before any content is
        // composed.
        setupView(composeView)
        composeView.setContent {
            AppTheme {
                Box(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize()) {
                        TopBar()
                        ContentView()
                    }
                }
                // A full loader appears only before the first category arrives. For example, with
                // isLoading true and one category present, no overlay is shown and only the swipe
                // indicator reflects loading.
                if (isLoading && categories.isEmpty()) {
                    LoaderOverlay(Color.White)
                }
                // The state is read once into a local, so the null check and the visibility test
                // see the same value.
                val handler = alertHandler
                if (handler != null && handler.isVisible()) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    // region Content
    @Composable
    private fun TabPage(index: Int) {
        // index is a pager page, and the pager count is viewModels.size, so it is always in range
        // for this list.
        val viewModel = viewModels[index]
        ShopCategoryListPage(viewModel, context)
    }

    @Composable
    private fun TopBar() {
        Column(Modifier.fillMaxWidth()) {
            // A null icon leaves the app bar without a navigation button.
            val backButton: (@Composable () -> Unit)? = if (showBackButton) {
                { BackButton { onBackButtonClicked() } }
            } else {
                null
            }
            // The title comes from the user setting under shopType.titleKey(). It falls back to
            // the string resource only when that setting is null.
            topAppBar(
                title = {
                    val title = AppConfig.currentUserSettings.getString(shopType.titleKey())
                        ?: stringResource(R.string.shop_title)
                    Text(title)
                },
                navigationIcon = backButton,
            )

            // derivedStateOf rebuilds the tab items only when categories changes. The tab bar
            // stays hidden while the list is empty.
            val categoriesList by remember { derivedStateOf { categories.map { ZMTopTabBarItem(it.title) } } }
            if (categoriesList.isNotEmpty()) {
                ZMTopTabBar(Modifier.fillMaxWidth(), categoriesList, pagerState)
            }
        }
    }

    @Composable
    private fun ContentView() {
        val tabCount = viewModels.size
        HandlePageChange()
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().weight(1f)) {
                // A category with a null id falls back to its page index as the key.
                HorizontalPager(
                    count = tabCount,
                    modifier = Modifier.fillMaxSize(),
                    state = pagerState,
                    key = { categories[it].id ?: it }
                ) { page ->
                    TabPage(page)
                }
                // The empty view is shown only after loading ends with no categories, so it never
                // appears together with the loader.
                if (!isLoading && categories.isEmpty()) {
                    ZMLazyListEmptyView()
                }
            }
            // For example, quantities 0, 0 and 2 enable the button, while all zeros or an empty
            // order disable it.
            val enableGoToOrderSummaryButton = shopOrder.items.any { it.quantity > 0 }

            ZMButton(
                onClick = { onGoToOrderSummaryButtonClicked() },
                modifier = Modifier.footerButton(),
                enabled = enableGoToOrderSummaryButton,
            ) {
                Text(stringResource(R.string.go_to_order_summary))
            }
        }
    }

    // Reports the current page, clears focus and marks only the visible page as selected
    @Composable
    private fun HandlePageChange() {
        // onPageChanged and clearFocus run in an effect keyed on the page, so they fire only
        // when the page changes.
        val currentPage by remember {
            derivedStateOf {
                pagerState.currentPage
            }
        }
        val focusManager = LocalFocusManager.current
        // Keyed on the page, so a recomposition that keeps the same page does not call
        // onPageChanged again.
        LaunchedEffect(currentPage) {
            onPageChanged(currentPage)
            focusManager.clearFocus()
        }
        // This runs on every recomposition. For example, with three view models and page 1,
        // indexes 0 and 2 get false and index 1 gets true.
        viewModels.forEachIndexed { index, viewModel ->
            viewModel.setSelected(index == currentPage)
        }
    }

    @Composable
    fun ShopCategoryListPageAlert(viewModel: ShopCategoryViewModel) {
        // The pager may compose neighbouring pages, so this check keeps their dialogs from showing
        // together with the visible page's dialog.
        if (viewModel.isSelected()) {
            // region Alert
            viewModel.dialog?.let { alertHandler ->
                if (alertHandler.isVisible()) {
                    viewModel.dialog?.let {
                        alertFromHandler(it)
                    }
                }
            }
            // endregion Alert
        }
    }

    /**
     * Scrolls to given category
     *
     * @param category Target category
     */
    fun moveToCategory(category: Category?) {
        // Nothing happens for a null category or for one whose id matches the current page's
        // category. getOrNull covers a current page with no category. For example, with ids [a, b,
        // c] on page 0, asking for c scrolls to index 2, and an unknown id scrolls to index 0.
        if (category != null && category.id != categories.getOrNull(pagerState.currentPage)?.id) {
            // When category is not found, scroll to the first tab
            val targetIndex = categories.indexOfFirst { it.id == category.id }.let { if (it < 0) 0 else it }
            // Launches the scroll in the screen's lifecycle scope, because moveToCategory is a plain
            // function with no coroutine scope of its own.
            scrollScope.launch {
                // scrollToPage jumps straight to the page without animating.
                pagerState.scrollToPage(targetIndex)
            }
        }
    }

    /**
     * Reads the pager directly, so it can differ from the last value passed to onPageChanged until
     * that effect runs.
     */
    val currentPage: Int
        get() = pagerState.currentPage

    @Composable
    fun ShopCategoryListPage(viewModel: ShopCategoryViewModel, context: Context) {
        ShopCategoryListPageAlert(viewModel)
        ClearFocusIfKeyboardCloses()

        // Every page shares the screen-wide isLoading flag, so a refresh on one page shows the
        // indicator on all of them.
        val swipeRefreshState = rememberSwipeRefreshState(isLoading)
        // Keyed on viewModel, so the lambda stays the same across recompositions of one page.
        val onRefresh: () -> Unit = remember(viewModel) { { viewModel.onRefresh() } }
        SwipeRefresh(swipeRefreshState, onRefresh) {
            val listState = rememberLazyListState()
            // toList() passes a copy of the items, so ScrollToTopOnItemsChange gets a separate
            // list from the view model's.
            ScrollToTopOnItemsChange(listState, viewModel.getItems().toList())
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(AppTheme.colors.background),
                state = listState,
                contentPadding = PaddingValues(bottom = 95.dp),
            ) {
                val listItems = viewModel.getItems()
                // The key uses the section id for headers and the offer id for cells. It falls
                // back to hashCode only when that id is null.
                items(
                    items = listItems,
                    key = { item -> item.section?.id ?: item.offer.id ?: item.hashCode() },
                    contentType = { item -> if (item.section != null) "section" else "item" },
                ) { item ->
                    if (item.section != null) {
                        ListSectionHeader(title = item.section.title)
                    } else {
                        // This is remembered per item slot, so it recomputes only when shopOrder's
                        // line for this offer changes.
                        val orderLine by remember { derivedStateOf { shopOrder.lineFor(item.offer) } }
                        // A missing order line shows as quantity 0. The quantity callback writes
                        // straight into shopOrder, which also drives the footer button's enabled
                        // state.
                        ShopListItemCell(
                            item.offer,
                            orderLine?.quantity ?: 0,
                            item.isFirst,
                            item.isLast,
                            { quantity -> shopOrder.setQuantity(item.offer, quantity) },
                            { viewModel.getOnItemClicked()(item.offer) },
                        )
                    }
                }
            }
            // Drawn inside SwipeRefresh after the list, so the empty view overlays the list area
            // when the page has no items.
            if (viewModel.getItems().isEmpty()) {
                ZMLazyListEmptyView()
            }
        }
    }
    // endregion Content
}
