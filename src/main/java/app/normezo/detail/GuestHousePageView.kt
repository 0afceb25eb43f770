/*
 * Draws the guest house check-in list from the page's loader: an optional text header, section
 * headers and one tappable cell per guest. Content shows any visible loader alert first. It then
 * hands the loader to ZMLazyList and builds its items from loader.items2. Tapping a guest calls
 * back into the page to open the check-in screen.
 */
package app.normezo.detail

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
import app.events.EventDayGuest
import app.freshmen.FreshmenListItemCell
import app.normezo.views.NormezoCheckInListCell
import app.screens.base.CheckInPageContent
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMLazyList
import app.ui.compose.alertFromHandler
import ui.theme.AppTheme

class GuestHousePageView(val page: GuestHousePage) : CheckInPageContent {

    @Composable
    private fun HandleAlert() {
        // The alert shows only while the page is active and a dialog exists and is visible. A
        // null dialog shows nothing.
        if (page.active && page.loader.dialog?.isVisible == true) {
            page.loader.dialog?.let { alertFromHandler(it) }
        }
    }


    @Composable
    override fun Content() {
        HandleAlert()
        ZMLazyList(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = AppDimens.bottomPadding),
            viewModel = page.loader,
            itemsViews = {
                val scope: LazyListScope = this
                 AppConfig.currentUserSettings.normezo.guestHouseHouseMembersInfoText.let {
                    // The header item appears only when the user settings hold non-empty info
                    // text. Its fixed key keeps it stable above the keyed check-in rows.
                    if (it.isNotEmpty()) {
                        scope.item(key = "header") {
                            Text(
                                text = it,
                                Modifier
                                    .fillMaxWidth()
                                    .padding(AppDimens.padding, AppDimens.bottomPadding),
                                color = AppTheme.colors.onSurface,
                                style = AppTheme.typography.title
                            )
                        }
                    }
                }

                val checkIns = page.loader.items2
                scope.items(checkIns, key = { (it as KeyedListAdapter.Keyed).key }) { item ->
                    // True when this entry is the current last one of the list
                    val isLast = remember(item, page.loader.items2.toList()) {
                        // This compares identity with the list's current last entry. The remember
                        // keys include a copy of items2, so the result is recomputed whenever the
                        // list's contents change, for example when rows are added after a header
                        // that was last.
                        page.loader.items2.lastOrNull() === item
                    }
                    // Every entry must implement KeyedListAdapter.Keyed, because the key lambda
                    // casts it. Entries that are neither headers nor selection items render
                    // nothing.
                    when (item) {
                        is KeyedListAdapter.HeaderItem -> {
                            // A header that ends the list, such as header B in [header A, guest 1,
                            // header B], gets bottomPadding. Every other header gets smallPadding.
                            ListSectionHeader(
                                title = item.title,
                                padding = if (isLast) AppDimens.bottomPadding else AppDimens.smallPadding
                            )
                        }

                        is KeyedListAdapter.SelectionItem -> {
                            // The selection value is cast without a check, so only EventDayGuest
                            // values may appear as selection items.
                            val guest = item.value as EventDayGuest
                            val checked = guest.checkedIn
                            val onClick = {
                                page.openCheckIn(guest)
                            }
                            // A guest already checked in is shown as checked and passed enabled =
                            // false. The first row of each section is passed isCompact = true. The
                            // inner cell gets no click handler, which leaves taps to this outer
                            // cell.
                            NormezoCheckInListCell(
                                isCheckedIn = checked,
                                isCompact = item.isFirstInSection,
                                enabled = !guest.checkedIn,
                                onClick = onClick,
                                content = {
                                    FreshmenListItemCell(
                                        freshman = guest.freshman,
                                        onClick = null
                                    )
                                }
                            )
                        }


                        else -> {

                        }
                    }
                }
            },
        )
    }
}
