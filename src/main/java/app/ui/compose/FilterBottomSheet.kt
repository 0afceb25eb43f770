/*
 * Shows a filter picker as a bottom sheet driven by a FilterController, plus a top-bar icon that
 * opens it. While the controller is expanded, the sheet copies the applied selection into a local
 * list and starts loading options with applyFilter. Tapping rows edits only that local list. The
 * apply button writes the list back, fires the selection-changed callback and collapses.
 * Dismissing collapses without writing back, so the local list is dropped with the sheet's
 * composition. An alert built from the controller's sheet state is shown whenever that state is
 * visible, whether or not the sheet is open.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastAny
import resources.R
import ui.theme.AppTheme
import app.core.AppDimens
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.core.Dimens

/**
 * Draws one tappable option row with a trailing check box; callers decide which row counts as
 * first and last in its group.
 */
@Composable
private fun FilterListCell(
    title: String,
    isSelected: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    // Only the last row of a group gets extra bottom padding, which leaves a gap below the group.
    ListCellWithDivider(
        Modifier.padding(bottom = if (isLast) Dimens.verticalPadding else 0.dp),
        false,
        isFirst,
        isLast,
    ) {
        // The whole row takes the click, and the check box only reflects isSelected, so all
        // toggling goes through onClick.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onClick() }
                .padding(horizontal = Dimens.horizontalPadding, vertical = Dimens.verticalPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the title fill the free width, which keeps the check box pinned to the
            // end.
            Text(title, Modifier.weight(1f), style = AppTheme.typography.body)
            Spacer(Modifier.width(10.dp))
            ZMCheckBox(checked = isSelected)
        }
    }
}

@Composable
fun FilterBottomSheet(
    handler: FilterController,
    title: String,
    allText: String,
    buttonText: String,
) {
    // The controller's available items are the applied selection; its selected items are the
    // options loaded for the sheet.
    if (handler.isExpanded()) {
        // Remembered without keys, so the copy is taken once each time the sheet enters
        // composition. Changes to the applied items while the sheet is open are not picked up.
        val selectedItems = remember {
            mutableStateListOf<IdTitleItem>().apply { addAll(handler.getAvailableItems()) }
        }
        // An empty selection stands for "all".
        val isAllSelected by remember { derivedStateOf { selectedItems.isEmpty() } }
        // Keyed on Unit, so this runs once per expansion. Collapsing removes the block, and
        // onDispose then cancels any request still running.
        DisposableEffect(Unit) {
            handler.applyFilter()
            onDispose {
                handler.cancelRequest()
            }
        }
        // Collapsing turns isExpanded false, which removes this whole branch and discards unsaved
        // edits to selectedItems.
        showBottomSheetDialog(onDismissRequest = handler::collapse) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(top = 20.dp)
                    .clip(AppTheme.shapes.bottomSheet)
                    .background(AppTheme.colors.background)
            ) {
                topAppBar(
                    title = {
                        Text(title)
                    },
                    actions = {
                        IconButton(onClick = handler::collapse) {
                            Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                        }
                    },
                    backgroundColor = AppTheme.colors.background,
                    contentColor = AppTheme.colors.onBackground,
                )
                // Weight 1 gives the list the space between the app bar and the button. The Box
                // lets the loader sit on top of the list.
                Box(modifier = Modifier.weight(1f)) {
                    // The options list is replaced as a whole, so keying on it recomputes first and
                    // last whenever the contents change.
                    val firstItem = remember(handler.getSelectedItems()) { handler.getSelectedItems().firstOrNull() }
                    val lastItem = remember(handler.getSelectedItems()) { handler.getSelectedItems().lastOrNull() }
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .nestedScroll(rememberNestedScrollInteropConnection())
                    ) {
                        // This row is passed both first and last, so it forms its own group.
                        // Clearing the list makes isAllSelected true and unchecks every option
                        // row.
                        item(key = "all") {
                            FilterListCell(allText, isAllSelected, true, true) {
                                selectedItems.clear()
                            }
                        }
                        // Rows are keyed by id. isSelected is keyed on a snapshot copy of the
                        // selection, so it is recomputed after every add or remove. For example,
                        // with selection [A], tapping B gives [A, B], and tapping A then gives
                        // [B].
                        items(handler.getSelectedItems(), key = { it.id }) { item ->
                            val isSelected = remember(item, selectedItems.toList()) {
                                selectedItems.any { it.id == item.id }
                            }
                            val isFirst = remember(item, firstItem) { item.id == firstItem?.id }
                            val isLast = remember(item, lastItem) { item.id == lastItem?.id }
                            FilterListCell(item.title, isSelected, isFirst, isLast) {
                                if (isSelected) {
                                    selectedItems.removeIf { it.id == item.id }
                                } else {
                                    selectedItems.add(item)
                                }
                            }
                        }
                    }
                    // The overlay covers the list while the controller reports loading.
                    AnimatedLoaderOverlay(handler.isLoading(), Color.White)
                }
                // Rebuilds the selection from the options, so it keeps the list order and drops
                // picks no longer in the list. For example, picks [C, A] over items [A, B, C] give
                // [A, C].
                ZMButton(
                    onClick = {
                        handler.setAvailableItems(handler.getSelectedItems().filter { item ->
                            selectedItems.fastAny { it.id == item.id }
                        })
                        handler.getOnSelectionChanged()()
                        handler.collapse()
                    },
                    modifier = Modifier.paddingBottomNavigationBarsWithImeComparedToWindow(),
                ) {
                    Text(buttonText)
                }
            }
        }
    }
    if (handler.getSheetState()?.isVisible == true) {
        alertFromHandler(handler.getSheetState()!!)
    }
}

/**
 * Tints the filter icon when the controller has items and expands the sheet on tap.
 */
@Composable
fun FilterTopBarIconButton(filterBottomSheetHandler: FilterController) {
    // The derived state recomputes only when snapshot state read inside hasItems changes. The
    // first handler passed in is captured, because remember has no key.
    val hasActiveFilters by remember { derivedStateOf { filterBottomSheetHandler.hasItems() } }
    IconButton(
        onClick = {
            filterBottomSheetHandler.expand()
        }
    ) {
        // The icon is fixed at 32 dp. It uses the accent color when filters are active and the
        // inherited content color otherwise.
        Icon(
            painter = painterResource(R.drawable.ic_filter),
            contentDescription = null,
            modifier = Modifier.height(32.dp).width(32.dp),
            tint = if (hasActiveFilters) AppTheme.colors.accent else LocalContentColor.current,
        )
    }
}
