/*
 * Shows a searchable, filterable list of houses as a Compose screen inside a view-based screen
 * host, wired to a presenter that owns the query, filter, dialog and item lists. The UI is set
 * once in init; recomposition is driven by Compose state held here (title, loadingOverlay, search
 * focus) and by state read from the presenter. Content places the search bar above either a hint
 * or the list, chosen from focus and query length. The list shows the presenter's itemsStateList
 * section only while no filter is active, then the houses section. Clicks and back presses leave
 * through callback properties that callers assign after construction.
 */
package app.belrarex.houses

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.BackButton
import app.ui.compose.FilterBottomSheet
import app.ui.compose.FilterTopBarIconButton
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ImageTextSubtitleCell
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.ScrollToTopOnItemsChange
import app.ui.compose.SearchTextField
import app.ui.compose.ZMLazyList
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.alertFromHandler
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import alnotix.BelraRexHouse
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme

class BelraRexHousesScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val listViewModel: HousesPresenter
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Both are snapshot state, so assigning them from outside recomposes the top bar title or the
     * loader overlay without any other call.
     */
    var title by mutableStateOf("")
    var loadingOverlay by mutableStateOf(false)

    /**
     * Written only by the search field's focus callback and read by Content to decide between the
     * hint and the list.
     */
    private var searchBarFocused by mutableStateOf(false)

    /**
     * Both callbacks default to no-ops, and the click lambdas read these properties when a click
     * happens, so reassigning them later takes effect without recomposition.
     */
    var onBackButtonClicked: () -> Unit = { }
    var onItemClicked: (BelraRexHouse) -> Unit = { }

    init {
        // The compose view fills its parent, and setupView runs before setContent so the host sees
        // the view with these params.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.setContent {
            provideTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    AppTopBarAndStatusBar()
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(AppTheme.colors.background)
                    ) {
                        Content()
                    }
                }
                // Overlay, alert and filter sheet are emitted at theme level after the column,
                // outside Content, so they do not depend on the search or list state.
                AnimatedLoaderOverlay(loadingOverlay)
                AlertIfNeeded()
                FilterBottomSheet()
            }
        }
    }

    @Composable
    private fun LazyList() {
        val lazyListState = rememberLazyListState()
        ScrollToTopOnItemsChange(lazyListState, listViewModel.houses)
        // Each derivedStateOf is remembered once and tracks the list it reads; rows read these
        // values only to decide their shadows, so adding a house at the end changes lastHouse and
        // only the old and new last rows recompute isLast.
        val firstMyHouse = remember { derivedStateOf { listViewModel.itemsStateList.firstOrNull() } }
        val lastMyHouse = remember { derivedStateOf { listViewModel.itemsStateList.lastOrNull() } }
        val firstHouse = remember { derivedStateOf { listViewModel.houses.firstOrNull() } }
        val lastHouse = remember { derivedStateOf { listViewModel.houses.lastOrNull() } }

        // Navigation bar and keyboard insets are merged into content padding so the last rows can
        // scroll clear of both; an empty list shows nothing.
        ZMLazyList(
            contentPadding = WindowInsets.navigationBars.union(WindowInsets.ime).asPaddingValues(),
            lazyListState = lazyListState,
            viewModel = listViewModel,
            itemsViews = {
                populateLazyList(
                    this,
                    firstMyHouse,
                    lastMyHouse,
                    firstHouse,
                    lastHouse
                )
            },
            emptyContent = { }
        )
    }

    @Composable
    private fun SearchBar() {
        // The field round-trips through the presenter: the value comes from queryState and each
        // edit is written back to queryState.value.
        val query by listViewModel.queryState.collectAsState()

        Column(
            modifier = Modifier.padding(
                horizontal = AppDimens.horizontalPadding,
                vertical = AppDimens.verticalPadding
            )
        ) {
            SearchTextField(
                modifier = Modifier.onFocusChanged { searchBarFocused = it.isFocused },
                placeholder = stringResource(id = StringIds.searchHousesPlaceholder),
                value = query,
                onValueChange = { listViewModel.queryState.value = it }
            )
            // The summary of filter options appears only while the filter reports items.
            AnimatedVisibility(
                visible = listViewModel.filter.hasItems()
            ) {
                val selectedOptions = listViewModel.filter.getAvailableItems().toList()
                // The joined titles are recomputed only when the option list changes by equality;
                // joinToString's default separator gives text such as "A, B".
                val selectedTitles = remember(selectedOptions) {
                    listViewModel.filter.getAvailableItems().joinToString { it.title }
                }
                Text(
                    text = selectedTitles,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    color = AppTheme.colors.textSecondary,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.caption
                )
            }
        }
    }

    @Composable
    private fun AlertIfNeeded() {
        // The dialog is shown only when it exists and is visible; let re-checks for null on the
        // second read.
        if (listViewModel.dialog?.isVisible == true) {
            listViewModel.dialog?.let {
                alertFromHandler(it)
            }
        }
    }

    @Composable
    private fun AppTopBarAndStatusBar() {
        // The filter button gets the same handler as the bottom sheet and the search bar summary,
        // so all three reflect one filter state.
        ZMTopAppBarAndStatusBar(
            title = { Text(text = title) },
            navigationIcon = { BackButton(onClick = { onBackButtonClicked() }) },
            actions = {
                FilterTopBarIconButton(listViewModel.filter)
            }
        )
    }

    @Composable
    private fun Content() {
        // Only horizontal navigation bar insets are applied here; the bottom inset is handled by
        // the list's content padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
        ) {
            SearchBar()
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // Collected again here because the hint decision below needs the current query
                // text.
                val query by listViewModel.queryState.collectAsState()
                // While the focused query is still too short, show a hint instead of the list
                Crossfade(
                    targetState = searchBarFocused && query.text.length < listViewModel.minQueryLength,
                    label = "showSearchHint Crossfade"
                ) { showSearchHint ->
                    if (showSearchHint) {
                        Text(
                            text = stringResource(id = StringIds.searchHousesMinCharsHint),
                            modifier = Modifier.fillMaxWidth(),
                            color = AppTheme.colors.textSecondary,
                            fontStyle = FontStyle.Italic,
                            textAlign = TextAlign.Center,
                            style = AppTheme.typography.caption
                        )
                    } else {
                        LazyList()
                    }
                }
            }
        }
    }

    @Composable
    private fun FilterBottomSheet() {
        // The name is fully qualified because this private member has the same name as the
        // imported composable, and an unqualified call would resolve to the member itself.
        app.ui.compose.FilterBottomSheet(
            handler = listViewModel.filter,
            allText = stringResource(id = StringIds.filterResetButton),
            buttonText = stringResource(id = StringIds.filterSeeHousesButton),
            title = stringResource(id = StringIds.filterSelectedButton)
        )
    }

    /**
     * Not composable itself: it only registers item blocks into the given LazyListScope, and only
     * the row lambdas are composed.
     */
    private fun populateLazyList(
        state: LazyListScope,
        firstMyHouse: State<BelraRexHouse?>,
        lastMyHouse: State<BelraRexHouse?>,
        firstHouse: State<BelraRexHouse?>,
        lastHouse: State<BelraRexHouse?>
    ) {
        // The "my houses" section is shown only while no filter is active; the houses section
        // below is always added.
        if (!listViewModel.hasActiveFilter()) {
            val myHouses = listViewModel.itemsStateList
            state.items(
                myHouses,
                key = { "myHouse-${it.id}" }
            ) { myHouse ->
                val isFirst = remember(myHouse, firstMyHouse.value) { myHouse == firstMyHouse.value }
                val isLast = remember(myHouse, lastMyHouse.value) { myHouse == lastMyHouse.value }
                ListCellWithDivider(
                    modifier = Modifier.padding(bottom = if (isLast) AppDimens.verticalPadding else 0.dp),
                    isInset = false,
                    showTopShadow = isFirst,
                    showBottomShadow = isLast
                ) {
                    ImageTextSubtitleCell(
                        title = myHouse.title,
                        subtitle = myHouse.subtitle,
                        image = myHouse.imageUrl,
                        onClick = { onItemClicked(myHouse) }
                    )
                }
            }
        }
        val houses = listViewModel.houses
        // Houses are keyed by id alone, so their rows keep their state when the list is reordered.
        state.items(
            houses,
            key = { it.id }
        ) { house ->
            val isFirst = remember(house, firstHouse.value) { house == firstHouse.value }
            val isLast = remember(house, lastHouse.value) { house == lastHouse.value }
            ListCellWithDivider(
                isInset = false,
                showTopShadow = isFirst,
                showBottomShadow = isLast
            ) {
                ImageTextSubtitleCell(
                    title = house.title,
                    subtitle = house.subtitle,
                    image = house.imageUrl,
                    onClick = { onItemClicked(house) }
                )
            }
        }
    }
}
