/*
 * Renders a reservations tab as a Compose page. Content first draws any pending alert from the
 * screen's list state, then a lazy list built from that same state's items2. Header rows become
 * section titles, and selection rows become tappable reservation cells. Taps are forwarded through
 * the mutable onItemClick callback, which does nothing until a caller assigns it.
 */
package app.reservations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.calendar2.CalendarDateLabel
import app.core.AppDimens
import app.rooms.RoomReservationItem
import app.screens.base.CheckInPageContent
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellTitleWithLabelAndSubtitle
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMLazyList
import app.ui.compose.alertFromHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars

class MyReservationsPageView(
    private val page: ReservationListScreen
) : CheckInPageContent {
    /**
     * This one list object acts as the lazy list's view model, the source of row items and the
     * holder of the alert dialog.
     */
    private val state = page.list

    /**
     * The callback is read when a tap happens, so reassigning it after composition changes what
     * later taps do.
     */
    var onItemClick: (RoomReservationItem) -> Unit = {}

    @Composable
    override fun Content() {
        handleAlert()
        reservationsList()
    }

    @Composable
    private fun handleAlert() {
        // The alert shows only while the page is the active tab and the dialog is marked visible;
        // if either is false, nothing is drawn.
        if (page.active && state.dialog?.isVisible == true) {
            // The dialog is read again here instead of reusing the value from the check, so a
            // dialog that is null at this point draws nothing.
            state.dialog?.let { alertFromHandler(it) }
        }
    }

    @Composable
    private fun reservationsList() {
        // The bottom padding adds the floating-button space to the navigation bar inset, so the
        // last row can scroll clear of both.
        val updatedPadding = (
            WindowInsets.navigationBars.add(
                WindowInsets(bottom = AppDimens.BottomContentWithFABPadding)
            ).asPaddingValues()
        )

        // Each row's key comes from its Keyed key, which lets the list keep row identity when
        // items2 changes.
        ZMLazyList(
            viewModel = state,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = updatedPadding,
            itemsViews = {
                val items = state.items2
                items(
                    count = items.size,
                    key = { (items[it] as KeyedListAdapter.Keyed).key },
                    contentType = { null }
                ) { index ->
                    when (val item = items[index]) {
                        is KeyedListAdapter.HeaderItem -> {
                            ListSectionHeader(title = item.title)
                        }
                        is KeyedListAdapter.SelectionItem -> {
                            // Shadows follow the row's place in its section: the first row gets a
                            // top shadow and the last row a bottom shadow, so a one-row section
                            // gets both.
                            ListCellWithDivider(
                                showBottomShadow = item.isLastInSection,
                                showTopShadow = item.isFirstInSection,
                            ) {
                                // The wrapped value is cast to RoomReservationItem, so selection
                                // rows in this list are expected to carry reservations.
                                reservationsListCell(item.value as RoomReservationItem)
                            }
                        }
                        else -> {}
                    }
                }
            }
        )
    }

    @Composable
    private fun reservationsListCell(item: RoomReservationItem) {
        val verticalMargin = 10.dp
        // The subtitle adds a spaced bullet and the room title only when the room title is
        // non-empty. For example, "10:00" with room "A" gives "10:00  •  A", while an empty room
        // gives just "10:00". A null activity title is shown as an empty title.
        DefaultListCell(
            onClick = { onItemClick(item) },
            verticalPadding = verticalMargin,
            leading = {
                Box(
                    modifier = Modifier.height(66.dp).offset(y = (-1).dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The date label sits in a 66dp-tall box, centered vertically at the start and
                    // nudged up 1dp.
                    CalendarDateLabel(false, item.date)
                }
            },
            middleContent = {
                val title = item.activityTitle ?: ""
                val roomTitle = item.roomTitle
                val subtitle = item.displayTime + if (roomTitle.isNotEmpty()) "  •  $roomTitle" else ""
                DefaultListCellTitleWithLabelAndSubtitle(
                    Modifier.weight(1f),
                    title,
                    label = {
                        Image(item.status.getIcon(), null)
                    },
                    subtitle = subtitle,
                )
            },
        )
    }

}
