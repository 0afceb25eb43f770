/*
 * Shows a guest-house check-in's detail screen and enables its check-in button only inside the
 * check-in window. A lazily made loader is the only tab, and a lazily made view is the screen
 * view. onItemsUpdated is registered on the EventBus in onCreate and removed in onDestroy.
 * refreshState recomputes the button on show and resume, then posts itself on the main-thread
 * handler for the next window boundary. Stop and pause cancel that posted refresh.
 */
package ixvario.guesthouse.checkin

import android.os.Handler
import android.os.Looper
import app.compose.extensions.cancelCallbacks
import app.compose.extensions.postAtTemporal
import app.core.EventBus
import app.events.GuestHouseCheckIn
import app.normezo.checkin.GuestHouseCheckInFormScreen
import app.normezo.detail.HouseDetailScreen
import app.normezo.detail.HouseDetailViewModel
import app.screens.base.BaseScreen2
import transition.SlideVerticalTransition
import java.time.ZoneId
import java.time.ZonedDateTime

class GuestHouseCheckInScreen(normezoGuestHouseCheckIn: GuestHouseCheckIn) : HouseDetailScreen(normezoGuestHouseCheckIn.house) {
    /**
     * checkIn must be declared before items. Building items reads infoTab, which forces the
     * lazy loader, and the loader reads checkIn.
     */
    private var checkIn: GuestHouseCheckIn = normezoGuestHouseCheckIn;
    private val checkInLoader: GuestHouseCheckInLoader by lazy { createLoader(this) }
    private val detailView: GuestHouseDetailView by lazy { createItemList(this) }
    private val items: List<BaseScreen2> = listOf(infoTab)
    private val handler = Handler(Looper.getMainLooper());

    override val infoTab: GuestHouseCheckInLoader get() = checkInLoader

    override val screenView: GuestHouseDetailView get() = detailView

    override val tabs: List<BaseScreen2> get() = items

    override fun onCreate() {
        super.onCreate()

        screenView.checkInButtonClicked = {
            parentContainer?.overrideTransition(SlideVerticalTransition())?.push(GuestHouseCheckInFormScreen(checkIn))
        }
        val listeners = EventBus.listeners
        val list = listeners[GuestHouseCheckIn::class] ?: ArrayList()
        // Bound references to the same member on the same instance compare equal, so the remove in
        // onDestroy finds this entry.
        list.add(::onItemsUpdated as (List<Any>) -> Unit)
        listeners[GuestHouseCheckIn::class] = list
    }

    override fun onShow() {
        super.onShow()
        refreshState()
    }

    override fun onStop() {
        super.onStop()
        cancelScheduledRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        val listeners = EventBus.listeners
        val list = listeners[GuestHouseCheckIn::class] ?: ArrayList()
        list.remove(::onItemsUpdated as (List<Any>) -> Unit)
        listeners[GuestHouseCheckIn::class] = list
    }

    private fun onItemsUpdated(items: List<GuestHouseCheckIn>) {
        // Updates for other check-ins are ignored. The loader's house is also replaced, so both
        // stay in step.
        val item = items.firstOrNull { it.id == checkIn.id }
        if (item != null) {
            checkIn = item
            infoTab.house = checkIn.house
            refreshState()
        }
    }

    private fun createLoader(screen: GuestHouseCheckInScreen): GuestHouseCheckInLoader {
        return GuestHouseCheckInLoader(screen.checkIn)
    }

    private fun createItemList(screen: GuestHouseCheckInScreen): GuestHouseDetailView {
        return GuestHouseDetailView(screen.context, screen)
    }

    override fun onResume() {
        super.onResume()
        refreshState()
    }

    override fun onPause() {
        super.onPause()
        cancelScheduledRefresh()
    }

    private fun refreshState() {
        screenView.title = checkIn.dayLabel

        // Check-in is open from 23:00 on the day until 00:30 the next day
        val localZone = ZoneId.systemDefault()
        // The day is taken in the device's zone. Example: at 22:00 on day D nothing is in range,
        // so a refresh is posted for 23:00. At 23:30 the button is enabled unless the guest has
        // already checked in, and a refresh is posted for 00:30 on D+1. At 01:00 on D+1 the window
        // has passed and nothing is scheduled.
        val currentDay = checkIn.date.atZoneSameInstant(localZone)
        val validFrom = currentDay
            .withHour(23).withMinute(0).withSecond(0).withNano(0)
        val validUntil = currentDay
            .plusDays(1)
            .withHour(0).withMinute(30).withSecond(0).withNano(0)
        val currentDate = ZonedDateTime.now()

        // The range includes both ends, so exactly 23:00 and 00:30 count as open.
        val withinRange = currentDate in validFrom..validUntil
        val isAfterCheckInTime = currentDate > validUntil

        screenView.checkInButtonEnabled = withinRange && !checkIn.checkedIn
        screenView.checkedIn = checkIn.checkedIn;

        // Pending refreshes are cancelled first, then at most one new one is posted.
        cancelScheduledRefresh()
        if (!withinRange && !isAfterCheckInTime) {
            handler.postAtTemporal(validFrom) { refreshState() }
        }
        else if (withinRange) {
            handler.postAtTemporal(validUntil) { refreshState() }
        }
    }

    /**
     * Called on stop and pause so no refresh runs while hidden. onShow and onResume schedule it
     * again through refreshState.
     */
    private fun cancelScheduledRefresh()
    {
        val handler = this.handler
        handler.cancelCallbacks()
    }
}
