/*
 * Draws the vacancies the view model has loaded as a lazy list of cells with dividers, and hands
 * paging and refresh to ZMLazyList through that same view model. A tap is passed to the page's
 * selectItem and does not change the list. The view model's dialog is drawn over the list whenever
 * it is visible.
 */
package app.guest.filter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.compose.extensions.listContentPadding
import app.screens.base.CheckInPageContent
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellChevron
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import app.ui.compose.UnreadIndicator
import app.ui.compose.ZMLazyList
import app.ui.compose.alertFromHandler
import ui.theme.AppTheme

/**
 * The list of all vacancies: image, title and subtitle with date; an unread dot for vacancies
 * with unread chat messages. A tap opens the vacancy through the page.
 */
class PriviRiaVacanciesListPageView(
    private val page: FilterBottomSheet,
    private val viewModel: PriviRiaVacanciesViewModel
) : CheckInPageContent {

    @Composable
    override fun Content() {
        // The vacancies getter filters the view model's items on every read, so it is read once
        // here and the same list serves for the keys and for the first and last checks.
        val vacancies = viewModel.vacancies
        // Rows are keyed by vacancy id, so ids must be unique in the list; Compose rejects
        // duplicate keys in a lazy list.
        ZMLazyList(
            modifier = Modifier.fillMaxSize().background(AppTheme.colors.background),
            contentPadding = listContentPadding(),
            lazyListState = rememberLazyListState(),
            viewModel = viewModel,
            itemsViews = {
                items(vacancies, key = { it.id }) { item ->
                    ListCellWithDivider(showTopShadow = item == vacancies.first(), showBottomShadow = item == vacancies.last()) {
                        // The trailing slot shows either the unread dot or the chevron, never
                        // both.
                        DefaultListCell(
                            onClick = { page.selectItem(item) },
                            leading = { DefaultListCellImage(url = item.imageUrl) },
                            middleContent = { DefaultListCellTitleSubtitle(title = item.title, subtitle = item.subtitleWithDate) },
                            trailing = { if (item.hasUnreadMessages) UnreadIndicator() else DefaultListCellChevron() }
                        )
                    }
                }
            }
        )
        // The dialog comes after the list so it draws on top; a dialog that is not visible draws
        // nothing.
        viewModel.dialog?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
    }
}
