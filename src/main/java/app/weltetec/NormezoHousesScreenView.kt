/*
 * Shows a searchable, filterable list of guest houses in a Compose view hosted by a classic
 * screen. All list, search, filter and dialog data comes from the presenter. The init block sets
 * up the whole composition: the top bar, then a column with a search field, a summary of the
 * chosen filters and the lazy list. The loading overlay, the alert and the filter sheet are
 * composed after that column, inside the theme. Hosts change the screen by setting title and
 * isLoadingOverlay. They receive back taps and house taps through the two callback properties.
 */
package app.weltetec

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.clearFocusOnClick
import app.core.AppDimens
import app.events.GuestHouse
import app.main.StringIds
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ZMLazyList
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.alertFromHandler
import app.ui.compose.backButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.FilterBottomSheet
import app.ui.compose.FilterTopBarIconButton
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.ScrollToTopOnItemsChange
import app.ui.compose.SearchTextField
import app.ui.compose.withSearchViewModel
import app.ui.compose.searchableListForViewModel
import app.ui.theme.AppStyle
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen

class NormezoHousesScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val listViewModel: NormezoHousesPresenter,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Backed by mutableStateOf, so assigning either property from outside recomposes the top bar
     * text or the overlay.
     */
    var title by mutableStateOf("")
    var isLoadingOverlay by mutableStateOf(false)

    /**
     * Both callbacks default to empty lambdas, so taps do nothing until the host assigns them.
     */
    var onBackButtonClicked: () -> Unit = {}

    var onItemClicked: (GuestHouse) -> Unit = {}

    init {
        // Match-parent size lets the compose view fill its host, and it is set before the content
        // is attached.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)
        composeView.setContent {
            AppTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    AppTopBarAndStatusBar()
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(AppStyle.colors.background),
                    ) {
                        Content()
                    }
                }
                // These three are composed after the column, so they come after the screen content
                // in the theme's children.
                AnimatedLoaderOverlay(isLoadingOverlay)
                AlertIfNeeded()
                FilterBottomSheet()
            }
        }
    }

    @Composable
    private fun LazyList() {
        val listState = rememberLazyListState()
        // toList hands over a plain list snapshot of the houses rather than the presenter's own
        // collection.
        ScrollToTopOnItemsChange(listState, listViewModel.houses.toList())
        // derivedStateOf reruns only when the houses it reads change, which keeps the shadow
        // checks cheap. For example, with houses A, B and C, A gets the top shadow and C the
        // bottom shadow. A lone house gets both.
        val firstFeatured by remember { derivedStateOf { listViewModel.houses.firstOrNull() } }
        val lastFeatured by remember { derivedStateOf { listViewModel.houses.lastOrNull() } }
        // items can hold other types, so first and last are taken among GuestHouse entries only,
        // not among all items.
        val firstHouse by remember { derivedStateOf { listViewModel.items.filterIsInstance<GuestHouse>().firstOrNull() } }
        val lastHouse by remember { derivedStateOf { listViewModel.items.filterIsInstance<GuestHouse>().lastOrNull() } }

        ZMLazyList(
            contentPadding = WindowInsets.navigationBars.union(WindowInsets.ime).asPaddingValues(),
            lazyListState = listState,
            viewModel = listViewModel,
            itemsViews = {
                if (listViewModel.footerVisible) {
                    // The featured block is emitted only while footerVisible is true, and the
                    // empty items before and after it are blank entries around it.
                    item { }
                    // Lazy list keys must be unique across every section, so a favoriteKey equal
                    // to a main-list id would clash.
                    items(listViewModel.houses, key = { it.favoriteKey }) { house ->
                        val isFirst = remember(house, firstFeatured) { house == firstFeatured }
                        val isLast = remember(house, lastFeatured) { house == lastFeatured }
                        ListCellWithDivider(
                            showTopShadow = isFirst,
                            showBottomShadow = isLast,
                        ) {
                            NormezoHouseListItemCell(
                                normezoHouse = house,
                                onClick = { onItemClicked(house) },
                            )
                        }
                    }
                    item { }
                }
                items(listViewModel.items.filterIsInstance<GuestHouse>(), key = { it.id }) { house ->
                    val isFirst = remember(house, firstHouse) { house == firstHouse }
                    val isLast = remember(house, lastHouse) { house == lastHouse }
                    ListCellWithDivider(
                        showTopShadow = isFirst,
                        showBottomShadow = isLast,
                    ) {
                        NormezoHouseListItemCell(
                            normezoHouse = house,
                            onClick = { onItemClicked(house) },
                        )
                    }
                }
            },
            emptyContent = { },
        )
    }


    @Composable
    private fun SearchBar() {
        // The flow is both the source and the sink: collectAsState feeds the field, and each
        // keystroke writes the new text straight back into the flow's value.
        val searchQuery = listViewModel.searchResultsFlow.collectAsState()
        Column(
            modifier = Modifier.padding(
                horizontal = AppDimens.screenPaddingHorizontal,
                vertical = AppDimens.screenPaddingVertical,
            ),
        ) {
            SearchTextField(
                modifier = Modifier.withSearchViewModel(listViewModel),
                placeholder = stringResource(StringIds.search),
                value = searchQuery.value,
                onValueChange = { listViewModel.searchResultsFlow.value = it },
            )
            // The filter summary fades in and out as the filters gain or lose items.
            AnimatedVisibility(visible = listViewModel.filters.hasItems()) {
                val selectedOptions = listViewModel.filters.getAvailableItems().toList()
                // Recomputed only when the list of options changes. joinToString uses its default
                // comma-and-space separator, so titles Pool and Sauna become "Pool, Sauna".
                val selectedText = remember(selectedOptions) {
                    listViewModel.filters.getAvailableItems().joinToString { it.title }
                }
                Text(
                    text = selectedText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    color = AppStyle.colors.textSecondary,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    style = AppStyle.typography.caption,
                )
            }
        }
    }

    @Composable
    private fun AlertIfNeeded() {
        // A null dialog and a hidden dialog both compose nothing, so the alert exists only while
        // the presenter marks it visible.
        if (listViewModel.dialog?.isVisible == true) {
            listViewModel.dialog?.let { alertFromHandler(it) }

        }
    }

    @Composable
    private fun AppTopBarAndStatusBar() {
        // The title lambda reads the title state, so setting title refreshes only this text.
        ZMTopAppBarAndStatusBar(
            title = { Text(title) },
            navigationIcon = {
                backButton(
                    onClick = {
                        onBackButtonClicked()
                    },
                )
            },
            actions = {
                FilterTopBarIconButton(listViewModel.filters)
            },
        )
    }

    @Composable
    private fun Content() {
        clearFocusIfKeyboardCloses()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clearFocusOnClick()
        ) {
            SearchBar()
            Box(modifier = Modifier.fillMaxSize()) {
                // The lazy list is passed as content to searchableListForViewModel, which is given
                // the same presenter as the list.
                searchableListForViewModel(listViewModel = listViewModel) {
                    LazyList()
                }
            }

        }
    }

    @Composable
    private fun FilterBottomSheet() {
        // This four-argument call resolves to the imported FilterBottomSheet, not to this
        // parameterless member, so it does not recurse.
        FilterBottomSheet(
            listViewModel.filters,
            stringResource(StringIds.filterTitle),
            stringResource(StringIds.filterReset),
            stringResource(StringIds.filterApply),
        )
    }
}
