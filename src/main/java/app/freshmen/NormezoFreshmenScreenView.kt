/*
 * Hosts a Compose screen inside a view-based screen host, showing a searchable list of freshmen
 * split into a favorites section and a main section. The title and the loading-overlay flag live
 * in Compose mutable state, so setting either property from outside recomposes the UI. The content
 * is set once in init: a top bar, then a body with a search field bound to the view model's search
 * text and the list below it, followed by the loader overlay and any alert. Back taps and item
 * taps reach the caller only through the two callback properties, which do nothing until they are
 * replaced.
 */
package app.freshmen

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.clearFocusOnClick
import app.core.AppDimens
import app.events.Freshman
import app.ui.R
import app.ui.compose.alertFromHandler
import app.ui.compose.BackButton
import app.ui.compose.ClearFocusIfKeyboardCloses
import app.ui.compose.ZMLazyListEmptyView
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.SearchTextField
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.ZMLazyList
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.ScrollToTopOnItemsChange
import app.ui.compose.withSearchViewModel
import app.ui.compose.searchableListForViewModel
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.NavigationBackButton

class NormezoFreshmenScreenView(context: Context, lifecycleOwner: LifecycleOwner, private val viewModel: FreshmenViewModel): ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Backing state for title; because the top bar reads it during composition, assigning title
     * redraws the bar text.
     */
    private val titleState = mutableStateOf("")
    /**
     * Backing state for isLoadingOverlay, read by the overlay call in the content block.
     */
    private val loadingOverlayState = mutableStateOf(false)

    // actions
    var onBackButtonClicked: ()->Unit = { }
    /**
     * Row taps call this property when the tap happens rather than capturing it at composition, so
     * assigning it later still takes effect.
     */
    var onItemClicked: (item: Freshman)->Unit = { }

    init {
        // The Compose view is sized to fill its parent in both directions before setupView
        // receives it.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)

        // The composition is built once here; later changes reach it only through state reads such
        // as title, isLoadingOverlay and the view model's flows.
        composeView.setContent {
            AppTheme {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    renderTopBarAndStatus()

                    Box(Modifier.fillMaxWidth().background(AppTheme.colors.background), contentAlignment = Alignment.TopStart) {
                        renderContent()
                    }
                }

                // Emitted after the column and reads isLoadingOverlay, so toggling that property
                // shows or hides the loader without touching the rest of the tree.
                animatedLoaderOverlay(isLoadingOverlay)

                renderAlertIfNeeded()
            }
        }
    }

    var title: String
    get() = titleState.value
    set(value) { titleState.value = value }

    var isLoadingOverlay: Boolean
    get() = loadingOverlayState.value
    set(value) { loadingOverlayState.value = value}

    @Composable
    private fun renderSearchBar() {
        val text by viewModel.searchText.collectAsState()
        val modifier = Modifier
            .withSearchViewModel(viewModel)
            .padding(
                horizontal = AppDimens.horizontalPadding,
                vertical = AppDimens.verticalPadding
            )
        SearchTextField(
            modifier = modifier,
            placeholder = stringResource(R.string.search_hint),
            value = text,
            onValueChange = { viewModel.searchText.value = it }, // Update ViewModel's search text
        )
    }

    @Composable
    private fun renderAlertIfNeeded() {
        val alertHandler = viewModel.alert
        // A null alert handler counts as not visible through the elvis default; the let below
        // reads viewModel.alert again and draws nothing if it has become null.
        if(alertHandler?.isVisible() ?: false) {
            viewModel.alert?.let {
                alertFromHandler(it)
            }
        }
    }

    @Composable
    private fun renderTopBarAndStatus() {
        topAppBarAndStatusBar(
            title = {
                Text(title)
            },
            navigationIcon = { NavigationBackButton(onClick = { onBackButtonClicked() }) },
        )
    }

    @Composable
    private fun renderContent() {
        ClearFocusIfKeyboardCloses()

        Column(
            Modifier
                .fillMaxWidth()
                .clearFocusOnClick(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            renderSearchBar()

            searchableListForViewModel(
                modifier = Modifier.fillMaxWidth(),
                listViewModel = viewModel,
            ) {
                renderLazyList()
            }
        }
    }

    @Composable
    private fun renderLazyList() {
        val listState = rememberLazyListState()
        // toList() passes a copy of the current favorites, so the scroll-to-top effect sees their
        // contents as of this recomposition.
        ScrollToTopOnItemsChange(listState, viewModel.primaryItems.toList())

        // Each derived state is created once and recomputed when the state it reads changes; an
        // empty list yields null, so no row is marked as an edge.
        val firstSelectablePrimary = remember { derivedStateOf { viewModel.primaryItems.firstOrNull() } }
        val lastSelectablePrimary = remember { derivedStateOf { viewModel.primaryItems.lastOrNull() } }
        val firstSelectableSecondary = remember { derivedStateOf { viewModel.secondaryItems.firstOrNull() } }
        val lastSelectableSecondary = remember { derivedStateOf { viewModel.secondaryItems.lastOrNull() } }

        ZMLazyList(
            contentPadding = WindowInsets.navigationBars.union(WindowInsets.ime).asPaddingValues(),
            lazyListState = listState,
            viewModel = viewModel,
            itemsViews = {
                if (viewModel.primaryItems.isNotEmpty()) {
                    // The header, the favorite rows and the closing divider are all emitted only
                    // when there is at least one favorite.
                    item {
                        ListSectionHeader(title = stringResource(R.string.freshmen_favorites_title))
                    }

                    items(
                        viewModel.primaryItems,
                        key = { it.favoriteKey },
                    ) { item ->
                        val isFirst = remember(item, firstSelectablePrimary.value) { item == firstSelectablePrimary.value }
                        val isLast = remember(item, lastSelectablePrimary.value) { item == lastSelectablePrimary.value }

                        ListCellWithDivider(isInset = false, showTopShadow = isFirst, showBottomShadow = isLast) {
                            FreshmenListItemCell(freshman = item, onClick = { onItemClicked(item) })
                        }
                    }

                    item {
                        HorizontalDivider()
                    }
                }

                val list = viewModel.secondaryItems
                items(
                    list,
                    key = { it.id },
                ) { item ->
                    val isFirst = remember(item, firstSelectableSecondary.value) { item == firstSelectableSecondary.value }
                    // Same first/last shadow rule as the favorites, applied to the main section on
                    // its own, so its first row gets a top shadow even when favorites precede it.
                    val isLast = remember(item, lastSelectableSecondary.value) { item == lastSelectableSecondary.value }

                    ListCellWithDivider(isInset = false, showTopShadow = isFirst, showBottomShadow = isLast) {
                        FreshmenListItemCell(freshman = item, onClick = { onItemClicked(item) })
                    }
                }
            },
            emptyContent = { ZMLazyListEmptyView() },
        )
    }
}
