/*
 * Shows the house check-in page as a lazy list. An optional description from the current user
 * settings comes first, then the items of the page's list state. Section headers become titled
 * headers, and selection items become event cells that pass taps back to the page. The page owns
 * both the list state and the selection handler, and this class only reads them while composing.
 */
package app.normezo.housecheckin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.core.AppConfig
import app.core.AppDimens
import app.events.NormezoEvent
import app.events.views.NormezoEventListItemCell
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMLazyList
import app.screens.base.CheckInPageContent
import ui.theme.AppTheme

class HouseCheckInPageContent(private val page: NormezoHouseCheckInPage) : CheckInPageContent {
    @Composable
    override fun Content() {
        ZMLazyList(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = AppDimens.verticalPadding()),
            viewModel = page.listState,
            itemsViews = { buildList(this) }
        )
    }

    private fun buildList(scope: LazyListScope) {
        // An empty description adds no "header" item, so the list then starts directly with the
        // first list-state item.
        val description = AppConfig.currentUserSettings.normezo.eventsCheckInHouseMembersInfoText

        if (description.isNotEmpty()) {
            scope.item(key = "header") {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppDimens.horizontalPadding(), vertical = AppDimens.verticalPadding()),
                    text = description,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body
                )
            }
        }

        val items = page.listState.items2

        scope.items(
            items = items,
            key = { item -> (item as KeyedListAdapter.Keyed).key }
        ) { item ->
            val isFirstItem = remember(item, page.listState.items2.toList()) {
                val first = page.listState.items2.firstOrNull()
                first === item
            }

            when (item) {
                is KeyedListAdapter.HeaderItem -> {
                    ListSectionHeader(
                        title = item.title,
                        padding = if (isFirstItem) AppDimens.verticalPadding else AppDimens.sectionSpacing
                    )
                }

                is KeyedListAdapter.SelectionItem -> {
                    ListCellWithDivider(showTopShadow = item.isFirstInSection, showBottomShadow = item.isLastInSection) {
                        NormezoEventListItemCell(
                            normezoEvent = item.value as NormezoEvent,
                            onClick = { page.onItemSelected(item.value as NormezoEvent) })
                    }
                }
            }
        }
    }
}
