/*
 * Reloads one guest-house check-in by its event day id and broadcasts the result. loadHouse
 * cancels any earlier request, marks loading and sends an ItemListRequest. On success it records
 * the load time, replaces the held check-in and house, and invokes every GuestHouseCheckIn
 * listener on the EventBus. It then stops the members' refresh indicator. On failure it clears
 * loading and sets a retry/cancel dialog whose retry calls loadHouse again.
 */
package ixvario.guesthouse.checkin

import app.core.AlertDialog
import app.core.EventBus
import app.events.GuestHouseCheckIn
import app.normezo.detail.HouseDetailViewModel
import nl.fentevex.base.networking.requests.ItemListRequest
import org.json.JSONObject

class GuestHouseCheckInLoader(guestHouseCheckIn: GuestHouseCheckIn) : HouseDetailViewModel(guestHouseCheckIn.house) {
    /**
     * Replaced after each load, and its eventDayId builds the request URL.
     */
    private var guestHouseCheckIn: GuestHouseCheckIn = guestHouseCheckIn

    private fun parseItem(json: JSONObject): GuestHouseCheckIn = GuestHouseCheckIn.FACTORY.parse(json)

    private fun onCheckInLoaded(result: GuestHouseCheckIn) {
        lastLoadTime = System.currentTimeMillis()
        isLoading = false

        val loadedCheckIn = result
        guestHouseCheckIn = loadedCheckIn
        house = loadedCheckIn.house
        // Notify everyone listening for check-in updates
        val listeners = EventBus.listeners[GuestHouseCheckIn::class]
        // The lookup gives null when no listener has registered, and then nobody is notified. Each
        // listener gets a one-element list.
        if (listeners != null) {
            for (listener in listeners) {
                listener.invoke(arrayOf(guestHouseCheckIn).toList())
            }
        }
        members.isRefreshing = false
    }

    private fun onCheckInError(message: String, code: Int?) {
        isLoading = false
        dialog = AlertDialog.retryCancelDialog(onRetryClicked = { dialog -> onRetry(dialog) })
    }

    private fun onRetry(dialog: AlertDialog) {
        loadHouse()
    }

    protected override fun loadHouse() {
        request?.cancel()
        isLoading = true
        request = ItemListRequest(
                url = "normezo/guestHouse/houseCheckIns/" + guestHouseCheckIn.eventDayId,
                parser = { json: JSONObject -> parseItem(json) },
                onSuccess = { guestHouseCheckIn: GuestHouseCheckIn -> onCheckInLoaded(guestHouseCheckIn) },
                onError = { message: String, code: Int? -> onCheckInError(message, code) }
        )
    }

}
