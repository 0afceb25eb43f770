/*
 * Shows a guest house's freshman check-ins as a sectioned, paged list, and opens a check-in screen
 * for a chosen guest. The loader holds the request, items and dialog state. fetchCheckIns builds
 * the request and routes success and failure back into the loader. The lifecycle hooks refresh on
 * entry, reload on pull-to-refresh and cancel the running request on pause or close.
 */
package app.normezo.detail

import android.content.Context
import app.core.AppContextProvider
import app.events.EventDayGuest
import app.events.GuestHouse
import guesthouse.freshmancheckin.FreshmanCheckInScreen
import app.screens.base.BaseScreen2
import app.main.StringIds
import app.ui.compose.SectionedListBuilder
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2

class GuestHousePage(
    var house: GuestHouse,
) : BaseScreen2() {

    /**
     * Each lambda casts its argument to EventDayGuest, so the loader must receive items of that
     * type and no other, or the cast throws.
     */
    val loader = SectionedListBuilder({ (it as EventDayGuest).dateKey }, { (it as EventDayGuest).dayLabel }, { (it as EventDayGuest).id })
    override fun getTitle(context: Context): String = getStringResource(context, StringIds.guestHousePageTitle)

    override fun onEnter() {
        loader.refreshIfStale { fetchCheckIns(true) }
    }

    override fun onPause() {
        loader.cancelRequest()
    }

    override fun onClose() {
        loader.cancelRequest()
    }

    override fun onCreate() {
        loader.onRefresh = { fetchCheckIns(true) }
    }

    override fun onRefresh() {
        loader.dismissDialog()
    }

    val content = GuestHousePageView(this)

    override fun createContent() = content

    fun fetchCheckIns(resetList: Boolean) {
        // The same negated flag goes to resetPaging, onItemsLoaded and onAfterRequestFailure, so
        // one call treats paging, loading and failure alike.
        loader.resetPaging(!resetList)
        loader.request = PagedListRequest2(
            pageSize = -1,
            path = "normezo/guestHouse/freshmenCheckIns",
            parser = { EventDayGuest(it) },
            onSuccess = { total, items -> loader.onItemsLoaded(!resetList, total, items) },
            onError = { _, _ ->
                loader.onAfterRequestFailure(!resetList, context = AppContextProvider.context) {
                    // The retry repeats the call with the same resetList value as the failed one.
                    fetchCheckIns(resetList)
                }
            }
        )
    }


    fun openCheckIn(guest: EventDayGuest) {
        navigator?.push(FreshmanCheckInScreen(guest))
    }
}
