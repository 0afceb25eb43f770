/*
 * Shows a split-bill groups screen inside a ComposeView: a top bar, a lazy list fed by
 * listViewModel, a floating add button, a loader overlay and an alert. The hosting code drives it
 * by assigning the callback properties and by setting isLoadingInOverlay, alertHandler and
 * extraBottomPadding. These are backed by MutableState, so changing them recomposes the parts that
 * read them. extraBottomPadding is shared by the outer Box modifier, the button padding and the
 * list's bottom content padding.
 */
package splitbill

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.compose.material.Icon
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.core.AlertDialog
import app.core.AppConfig
import app.core.AppDimens
import app.main.Icons
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.main.R
import app.ui.compose.DefaultListCell
import app.ui.compose.EmptyText
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListCellImage
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListCellTitleSubtitle
import app.ui.compose.ListSectionHeader
import app.ui.compose.LoaderOverlay
import app.ui.compose.ZMLazyList
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.alertFromHandler
import app.ui.compose.backButton
import app.ui.compose.NavigationInfoButton
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.NavigationBackButton
import app.ui.compose.DefaultListCellImage

/**
 * listViewModel provides the rows (items and items2), the list's view model and a dialog of its
 * own.
 */
class SplitBillScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val listViewModel: SplitBillGroupsList
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Backing state for isLoadingInOverlay; the composition reads it, so a write re-renders the
     * overlay.
     */
    private val loadingState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Backing state for alertHandler; null means the screen has no alert of its own to show.
     */
    private val alertHandlerState = mutableStateOf<AlertDialog?>(null)
    /**
     * Public and mutable so the host can change it at any time; the button and the list bottom
     * padding both read .value during composition.
     */
    val extraBottomPadding: MutableState<Dp> = mutableStateOf(0.dp)

    /**
     * The callbacks default to no-ops, so a click before the host assigns one does nothing.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onTermsAndConditionsButtonClicked: () -> Unit = {}
    var onItemClicked: (item: SplitBillGroup) -> Unit = {}
    var onAddGroupButtonClicked: () -> Unit = {}
    /**
     * Reads and writes go through alertHandlerState, so setting a dialog from outside triggers
     * recomposition.
     */
    var alertHandler: AlertDialog?
        get() = alertHandlerState.value
        set(value) {
            alertHandlerState.value = value
        }
    var isLoadingInOverlay: Boolean
        get() = loadingState.value
        set(value) {
            loadingState.value = value
        }

    /**
     * Layout params are set to match the parent in both directions before setupView and setContent
     * run.
     */
    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.MarginLayoutParams.MATCH_PARENT,
            ViewGroup.MarginLayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.setContent {
            AppTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .paddingBottomNavigationBarsWithImeComparedToWindow(extraBottomPadding)
                ) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        TopBar()
                        LazyList()
                    }
                    // Drawn after the Column in the same Box, so it lies over the list at the
                    // bottom end. Its bottom offset is the vertical margin plus
                    // extraBottomPadding: with 24.dp extra, it moves up 24.dp beyond the margin.
                    FloatingActionButton(
                        onClick = { onAddGroupButtonClicked() },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(
                                horizontal = AppDimens.horizontalMargin(),
                                vertical = AppDimens.verticalMargin()
                            )
                            .padding(bottom = extraBottomPadding.value)
                    ) {
                        Icon(painterResource(Icons.add), null)
                    }
                }
                // Reads isLoadingInOverlay, and through it loadingState, so toggling the property
                // shows or hides the loader.
                LoaderOverlay(
                    isLoadingInOverlay
                )
                // The screen's own alert takes precedence over the view model's alert
                if (alertHandler?.isVisible == true) {
                    alertFromHandler(alertHandler!!)
                } else if (listViewModel.dialog?.isVisible == true) {
                    // Reached only when the screen's own alert is null or not visible.
                    alertFromHandler(listViewModel.dialog!!)
                }
            }
        }
    }

    @Composable
    private fun LazyList() {
        // The snapshot copy serves as the remember key below, so firstItem is recomputed only when
        // the list contents change.
        val list = listViewModel.items2.toList()
        // Used to give the first section header a smaller top padding than later headers.
        val firstItem = remember(list) { listViewModel.items2.firstOrNull() }
        // Bottom content padding is extraBottomPadding plus the bottom spacing, so the last rows
        // can scroll clear of the inset area.
        ZMLazyList(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                bottom = extraBottomPadding.value + AppDimens.bottomSpacing(),
            ),
            viewModel = listViewModel,
            itemsViews = {
                item {
                    // The intro text appears only when at least one SplitBillGroup in items is
                    // Active. Otherwise this leading item renders nothing.
                    if (listViewModel.items.filterIsInstance<SplitBillGroup>().any { it.status == SplitBillGroup.SplitBillGroupStatus.Active }) {
                        EmptyText(
                            modifier = Modifier.padding(AppDimens.horizontalMargin),
                            text = AppConfig.currentUserSettings.splitBill.groupsText
                        )
                    }
                }
                items(listViewModel.items2, key = { (it as KeyedListAdapter.Keyed).key }) { item ->
                    when (item) {
                        is KeyedListAdapter.HeaderItem -> ListSectionHeader(
                            title = item.title,
                            // The first header sits closer to the top of the list
                            padding = if (item == firstItem) AppDimens.verticalMargin else AppDimens.sectionSpacing
                        )
                        is KeyedListAdapter.TitleItem -> ListCellWithDivider(showTopShadow = true, showBottomShadow = true) {
                            // Message rows get a minimum height of 80.dp, with the text centered
                            // both ways.
                            Box(
                                modifier = Modifier
                                    .heightIn(min = 80.dp)
                                    .fillMaxWidth(),
                                contentAlignment = Alignment.Center
                            ) {
                                EmptyText(
                                    Modifier.padding(
                                        horizontal = AppDimens.horizontalMargin(),
                                        vertical = AppDimens.verticalMargin()
                                    ),
                                    item.title
                                )
                            }
                        }
                        is KeyedListAdapter.SelectionItem -> ListCellWithDivider(showTopShadow = item.isFirstInSection, showBottomShadow = item.isLastInSection) {
                            // A SelectionItem is assumed to wrap a SplitBillGroup; any other value
                            // type makes this cast throw.
                            val group = item.value as SplitBillGroup
                            // A tap passes the row's group to onItemClicked, which is read at
                            // click time.
                            DefaultListCell(
                                onClick = { onItemClicked(group) },
                                leading = { DefaultListCellImage(url = group.imageUrl) },
                                middleContent = {
                                    ListCellTitleSubtitle(
                                        title = group.title,
                                        subtitle = group.listSubtitle
                                    )
                                }
                            )
                        }
                        else -> {}
                    }
                }
            }
        )
    }

    /**
     * The back icon calls onBackButtonClicked and the info action calls
     * onTermsAndConditionsButtonClicked. Both are read through lambdas when clicked, so
     * reassigning them later takes effect without recomposition.
     */
    @Composable
    private fun TopBar() {
        ZMTopAppBarAndStatusBar(
            title = { Text(text = stringResource(R.string.split_bill_title)) },
            navigationIcon = { NavigationBackButton(onClick = { onBackButtonClicked() }) },
            actions = { NavigationInfoButton(onClick = { onTermsAndConditionsButtonClicked() }) }
        )
    }
}
