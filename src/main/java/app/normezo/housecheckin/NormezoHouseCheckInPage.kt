/*
 * Lists the events of the user's house for check-in. setRefreshing builds a paged request for the
 * house's events. On success the items go to listState, and on failure listState gets a retry that
 * rebuilds the same request. Picking an event pushes a QR code check-in screen.
 */
package app.normezo.housecheckin

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.events.NormezoEvent
import app.events.checkin.CheckInQrCodeScreen
import app.events.views.EventListBase
import app.normezo.NormezoSession
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2

class NormezoHouseCheckInPage(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : EventListBase(context, lifecycleOwner) {
    override fun createContent(): HouseCheckInPageContent = content

    /**
     * Because the delegate is lazy, every createContent call returns this same instance.
     */
    private val content: HouseCheckInPageContent by lazy { HouseCheckInPageContent(this) }

    override fun getTitle(context: Context): String = getStringResource(context, StringIds.houseCheckInTitle)

    override fun onItemSelected(item: NormezoEvent) {
        // When navigator is null, the selection is ignored.
        navigator?.push(CheckInQrCodeScreen(item))
    }

    override fun setRefreshing(refreshing: Boolean) {
        // The negated flag passed here is also passed to onItemsLoaded and onAfterRequestFailure
        // below.
        listState.resetPaging(!refreshing)

        // Without a house the id is left as null in the path
        val house = NormezoSession.getUserStatus()?.house

        listState.request = PagedListRequest2(
            page = listState.pageNumber,
            path = "normezo/houses/${house?.id}/events",
            parser = NormezoEvent.Companion::parse,
            onSuccess = { page, items -> updateItems(refreshing, page, items) },
            onError = { message, code -> showErrorDialog(refreshing, message, code) }
        )
    }

    private fun updateItems(
        refreshing: Boolean,
        page: Int,
        items: List<NormezoEvent>
    ) {
        listState.onItemsLoaded(
            !refreshing, page, items
        )
    }

    private fun showErrorDialog(
        refreshing: Boolean,
        @Suppress("UNUSED_PARAMETER") message: String,
        @Suppress("UNUSED_PARAMETER") code: Int?
    ) {
        listState.onAfterRequestFailure(
            !(refreshing),
            context,
            onAlertRetryClicked = { retryLoad(refreshing) })
    }

    private fun retryLoad(refreshing: Boolean) {
        // The retry calls setRefreshing with the original flag, which rebuilds the request from
        // the current page number and house.
        setRefreshing(refreshing)
    }
}
