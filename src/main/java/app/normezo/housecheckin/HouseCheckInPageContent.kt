package app.normezo.housecheckin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.core.AppConfig
import app.core.AppDimens
import app.events.NormezoEvent
import app.events.views.listItemCell
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMLazyList
import app.screens.base.CheckInPageContent
import ui.theme.AppTheme

/**
 * Renders the optional theme text header followed by the paged list held in the page's listState.
 */
class HouseCheckInPageContent(private val page: NormezoHouseCheckInPage) : CheckInPageContent {
    @Composable
    override fun Content() {
        ZMLazyList(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = AppDimens.verticalPadding),
            viewModel = page.listState,
            buildContent = { buildList(this) }
        )
    }

    private fun buildList(scope: LazyListScope) {
        val description = AppConfig.getInstance().alumnusTheme.name

        // The text header appears only when the theme name is non-empty; it is not part of
        // listState.items.
        if (description.isNotEmpty()) {
            scope.item(key = "header") {
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
                    text = description,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body
                )
            }
        }

        val items = page.listState.items

        scope.items(
            items = items,
            key = { item -> item.key }
        ) { item ->
            val isFirstItem = remember(item, page.listState.items.toList()) {
                val first = page.listState.items.firstOrNull()
                first?.key == item.key
            }

            // Items of any other type render nothing.
            when (item) {
                is KeyedListAdapter.HeaderItem -> {
                    ListSectionHeader(
                        title = item.title,
                        topPadding = if (isFirstItem) AppDimens.verticalPadding else AppDimens.sectionSpacing
                    )
                }

                is KeyedListAdapter.SelectionItem<*> -> {
                    ListCellWithDivider(isExiting = item.isExiting, isEntering = item.isEntering) {
                        listItemCell(
                            item.value as NormezoEvent,
                            onClick = { page.onItemSelected(item.value as NormezoEvent) })
                    }
                }
            }
        }
    }
}
