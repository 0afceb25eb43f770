/*
 * Shows the user's own vacancies as a full-screen list on the theme background, with one tappable
 * cell per vacancy, and shows the view model's dialog when it is visible. Content reads its data
 * from the view model and passes row building to buildList through ZMLazyList. Taps go back to the
 * owning page's openItem.
 */
package priviria.vacancies.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.compose.extensions.listContentPadding
import app.screens.base.CheckInPageContent
import app.ui.compose.ListCellChevron
import app.ui.compose.ListCellImage
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import app.ui.compose.UnreadIndicator
import app.ui.compose.alertFromHandler
import app.ui.compose.ScrollToTopOnItemsChange
import app.ui.compose.ZMLazyList
import priviria.PriviRiaRepository
import dalnono.PriviRiaVacancy
import kotlinx.collections.immutable.toImmutableList
import ui.theme.AppTheme
import app.ui.compose.DefaultListCellChevron
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellTitleSubtitle

class MyVacanciesListView(
    private val page: MyVacanciesPage,
    private val viewModel: MyVacanciesViewModel
) : CheckInPageContent {

    @Composable
    override fun Content() {
        // The first and last vacancies are cached and recomputed only when the key list changes,
        // and rows compare against them to pick shadows. With vacancies A, B and C, A gets the top
        // shadow and C the bottom one. A single vacancy gets both, and an empty list leaves both
        // null.
        val firstItem = remember(viewModel.items.toImmutableList()) { viewModel.vacancies.firstOrNull() }
        val lastItem = remember(viewModel.items.toImmutableList()) { viewModel.vacancies.lastOrNull() }

        Column(
            modifier = Modifier.fillMaxSize().background(AppTheme.colors.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val listState = rememberLazyListState()
            // Only the item count is passed as the change signal, so a same-size list with
            // different contents does not count as a change here.
            ScrollToTopOnItemsChange(listState, viewModel.items.size)

            ZMLazyList(
                Modifier.fillMaxSize(),
                listContentPadding(PriviRiaRepository.canAddVacancy == true),
                listState,
                viewModel = viewModel,
                itemsViews = { buildList(firstItem, lastItem, this) }
            )

        }

        // The alert is drawn outside the Column, and only when a dialog exists and reports itself
        // visible.
        viewModel.dialog?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
    }

    private fun buildList(firstItem: PriviRiaVacancy?, lastItem: PriviRiaVacancy?, scope: LazyListScope) {
        with(scope) {
            // Rows are keyed by vacancy id so each row's remembered state follows its vacancy as
            // the list changes, which requires unique ids.
            items(viewModel.vacancies, key = { it.id }) { item ->
                val isFirst = remember(firstItem, item) { firstItem == item }
                val isLast = remember(lastItem, item) { lastItem == item }
                ListCellWithDivider(showTopShadow = isFirst, showBottomShadow = isLast) {
                    DefaultListCell(
                        onClick = { page.openItem(item) },
                        leading = { DefaultListCellImage(url = item.imageUrl) },
                        middleContent = { DefaultListCellTitleSubtitle(title = item.title, subtitle = item.subtitle) },
                        trailing = { if (item.hasUnreadMessages) UnreadIndicator()  else DefaultListCellChevron() }
                    )
                }
            }
        }
    }
}
