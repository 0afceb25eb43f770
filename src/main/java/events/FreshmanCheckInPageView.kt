/*
 * Renders the freshman check-in page as a lazy list driven by the presenter's listState. An
 * optional info header from the user settings comes first, followed by the presenter's items2,
 * drawn either as section headers or as check-in cells that wrap an event row. Tapping a cell
 * passes its NormezoEvent back through onCheckInSelected. On each composition, a visible dialog
 * held by listState is shown as an alert while the presenter is active.
 */
package events

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.core.AppConfig
import app.core.AppDimens
import app.events.NormezoEvent
import app.events.views.NormezoEventListItemCell
import app.normezo.views.NormezoCheckInListCell
import app.screens.base.CheckInPageContent
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListSectionHeader
import app.ui.compose.alertFromHandler
import app.ui.compose.ZMLazyList
import ui.theme.AppTheme

class FreshmanCheckInPageView(
    private val page: NormezoEventsPresenter
) : CheckInPageContent {
    @Composable
    override fun Content() {
        handleAlert()

        ZMLazyList(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = AppDimens.verticalPadding),
            viewModel = this.page.listState,
            itemsViews = {
            val headerText = AppConfig.currentUserSettings.normezo.eventsCheckInFreshmenInfoText
            if (headerText.isNotEmpty()) {
                // The header is emitted only when the settings text is non-empty, so with an empty
                // string the list starts directly with the presenter's items.
                item(key = "header") {
                    Text(
                        text = headerText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
                        style = AppTheme.typography.body,
                        color = AppTheme.colors.onSurface
                    )
                }
            }

            val items = this@FreshmanCheckInPageView.page.listState.items2

            items(
                items.size,
                key = { (items[it] as KeyedListAdapter.Keyed).key },
                contentType = { null }
            ) {
                // Every item must also be a KeyedListAdapter.Keyed, because the key lambda above
                // casts it to read its stable key.
                val item = items[it]
                // True when this item is the first entry of the list
                val isSelected = remember(item, this@FreshmanCheckInPageView.page.listState.items2.toList()) {
                    // The remember keys include a copy of items2, so the identity check is redone
                    // whenever the list contents change. For example, after a reorder the new
                    // first header gets verticalPadding instead of sectionPadding.
                    this@FreshmanCheckInPageView.page.listState.items2.firstOrNull() === item
                }
                // Items that are neither a HeaderItem nor a SelectionItem render nothing, and
                // selection values are cast to NormezoEvent.
                when (item) {
                    is KeyedListAdapter.HeaderItem ->
                        ListSectionHeader(
                            title = item.title,
                            padding = if (isSelected) AppDimens.verticalPadding else AppDimens.sectionPadding
                        )

                    is KeyedListAdapter.SelectionItem ->
                        NormezoCheckInListCell(
                            isCheckedIn = (item.value as NormezoEvent).checkedIn,
                            isCompact = item.isFirstInSection,
                            onClick = {
                                this@FreshmanCheckInPageView.page.onCheckInSelected(
                                    item.value as NormezoEvent
                                )
                            }) {
                            // The inner row gets a null onClick, so a tap is handled by the
                            // surrounding check-in cell's handler.
                            NormezoEventListItemCell(
                                normezoEvent = item.value as NormezoEvent,
                                highlighted = false,
                                onClick = null,
                                showStatus = true
                            )
                        }
                }
            }
        })
    }

    @Composable
    private fun handleAlert() {
        if (this.page.active) {
            // A null dialog or one that does not report isVisible shows no alert.
            if (this.page.listState.dialog?.isVisible() == true) {
                this.page.listState.dialog?.let {
                    alertFromHandler(it)
                }
            }
        }
    }
}
