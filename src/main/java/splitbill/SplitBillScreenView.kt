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
import app.compose.extensions.defaultListModifier
import app.compose.extensions.paddingBottomNavigationBarsWithImeState
import app.core.AlertDialog
import app.core.AppConfig
import app.core.AppDimens
import app.main.Icons
import app.ui.compose.ContentImage
import app.ui.compose.DefaultListCell
import app.ui.compose.EmptyText
import app.ui.compose.LazyListItem
import app.ui.compose.ListCellImage
import app.ui.compose.ListCellLayout
import app.ui.compose.ListCellTitleSubtitle
import app.ui.compose.ListSectionHeader
import app.ui.compose.LoaderOverlay
import app.ui.compose.ZMLazyList
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.alertFromHandler
import app.ui.compose.backButton
import app.ui.compose.infoButton
import app.ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen

class SplitBillScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val listViewModel: SplitBillGroupsList
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * These are Compose state objects, so setting isLoadingInOverlay, alertHandler or
     * extraBottomPadding from outside recomposes the content.
     */
    private val loadingState: MutableState<Boolean> = mutableStateOf(false)
    private val alertHandlerState = mutableStateOf<AlertDialog?>(null)
    val extraBottomPadding: MutableState<Dp> = mutableStateOf(0.dp)

    /**
     * The callbacks default to no-ops, so taps do nothing until the owner assigns them.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onTermsAndConditionsButtonClicked: () -> Unit = {}
    var onItemClicked: (item: SplitBillGroup) -> Unit = {}
    var onAddGroupButtonClicked: () -> Unit = {}
    /**
     * If the screen's alert and the view model's alert are both visible, only this one is shown.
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

    init {
        // The compose view fills its parent in both dimensions. This is set before setupView
        // receives the view.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.MarginLayoutParams.MATCH_PARENT,
            ViewGroup.MarginLayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.setContent {
            provideTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .paddingBottomNavigationBarsWithImeState(extraBottomPadding)
                ) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        TopBar()
                        LazyList()
                    }
                    FloatingActionButton(
                        onClick = { onAddGroupButtonClicked() },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(
                                horizontal = AppDimens.horizontalMargin,
                                vertical = AppDimens.verticalMargin
                            )
                            .padding(bottom = extraBottomPadding.value)
                    ) {
                        Icons.add()
                    }
                }
                // This is declared after the Box so the loader draws over the list and the FAB.
                // The alerts that follow draw over the loader.
                LoaderOverlay(
                    isLoadingInOverlay
                )
                // The screen's own alert takes precedence over the view model's alert
                if (alertHandler?.visible == true) {
                    alertFromHandler(alertHandler!!)
                } else if (listViewModel.alertHandler?.visible == true) {
                    alertFromHandler(listViewModel.alertHandler!!)
                }
            }
        }
    }

    @Composable
    private fun LazyList() {
        val list = listViewModel.items.toList()
        // Keying on the copied list recomputes the first item whenever the items change, so the
        // reduced top padding follows whatever entry now comes first. Only a header can match it.
        // If the list starts with an image or a cell, every header gets section spacing.
        val firstItem = remember(list) { listViewModel.items.firstOrNull() }
        ZMLazyList(
            modifier = Modifier.defaultListModifier(),
            contentPadding = PaddingValues(
                bottom = extraBottomPadding.value + AppDimens.bottomSpacing,
            ),
            listViewModel = listViewModel,
            content = {
                item {
                    // The hint row is emitted whenever at least one group is Active. The item slot
                    // itself is always present, even when it draws nothing.
                    if (listViewModel.groups.any { it.status == SplitBillGroup.Status.Active }) {
                        EmptyText(
                            image = Icons.groupsIllustration,
                            text = AppConfig.getInstance().language.activeGroupsHint
                        )
                    }
                }
                items(listViewModel.items, key = { it.key }) { item ->
                    when (item) {
                        is LazyListItem.Header -> ListSectionHeader(
                            title = item.title,
                            // The first header sits closer to the top of the list
                            topPadding = if (item == firstItem) AppDimens.verticalMargin else AppDimens.sectionSpacing
                        )
                        is LazyListItem.Image -> ListCellLayout(isFirst = true, isLast = true) {
                            Box(
                                modifier = Modifier
                                    .heightIn(min = 80.dp)
                                    .fillMaxWidth(),
                                contentAlignment = Alignment.Center
                            ) {
                                ContentImage(
                                    Modifier.padding(
                                        horizontal = AppDimens.horizontalMargin,
                                        vertical = AppDimens.verticalMargin
                                    ),
                                    item.image
                                )
                            }
                        }
                        is LazyListItem.Cell -> ListCellLayout(isFirst = item.isFirst, isLast = item.isLast) {
                            DefaultListCell(
                                onClick = { onItemClicked(item.value) },
                                leading = { ListCellImage(image = item.value.image) },
                                content = {
                                    ListCellTitleSubtitle(
                                        title = item.value.title,
                                        subtitle = item.value.subtitle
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

    @Composable
    private fun TopBar() {
        ZMTopAppBarAndStatusBar(
            title = { Text(text = AppConfig.getInstance().language.splitBillTitle) },
            navbuttons = { backButton(onClick = { onBackButtonClicked() }) },
            toolbuttons = { infoButton(onClick = { onTermsAndConditionsButtonClicked() }) }
        )
    }
}
