package ixvario.guesthouse.checkin

import app.core.AlertDialog
import app.core.EventBus
import app.events.GuestHouseCheckIn
import app.normezo.detail.HouseDetailViewModel
import nl.fentevex.base.networking.requests.ItemListRequest
import org.json.JSONObject

class GuestHouseCheckInLoader(guestHouseCheckIn: GuestHouseCheckIn) : HouseDetailViewModel(guestHouseCheckIn.house) {
    private var guestHouseCheckIn: GuestHouseCheckIn = guestHouseCheckIn

    private fun parseItem(json: JSONObject): GuestHouseCheckIn = GuestHouseCheckIn.fromJson(json)

    /**
     * The loaded check-in and its house are swapped in before listeners run, so anything they read
     * from this loader is already current.
     */
    private fun onCheckInLoaded(result: GuestHouseCheckIn) {
        lastLoadTime = System.currentTimeMillis()
        setLoading(false)

        val loadedCheckIn = result
        guestHouseCheckIn = loadedCheckIn
        house = loadedCheckIn.house
        // Notify everyone listening for check-in updates
        val listeners = EventBus.listeners[GuestHouseCheckIn::class]
        if (listeners != null) {
            for (listener in listeners) {
                listener.invoke(arrayOf(guestHouseCheckIn).toList())
            }
        }
        // Clear the refresh indicator only after the new state is in place.
        members.setRefreshing(false)
    }

    private fun onCheckInError(message: String, code: Int?) {
        setLoading(false)
        // The retry reloads through loadHouse, which cancels any request still running.
        showAlert(AlertDialog.retryCancelDialog(onRetryClicked = { dialog -> onRetry(dialog) }))
    }

    private fun onRetry(dialog: AlertDialog) {
        loadHouse()
    }

    /**
     * Cancel the previous request so only the latest response updates the loader.
     */
    protected override fun loadHouse() {
        houseRequest?.cancel()
        setLoading(true)
        houseRequest = ItemListRequest(
                endpoint = "normezo/guestHouse/houseCheckIns/" + guestHouseCheckIn.eventDayId,
                itemCreator = { json: JSONObject -> parseItem(json) },
                listener = { guestHouseCheckIn: GuestHouseCheckIn -> onCheckInLoaded(guestHouseCheckIn) },
                errorListener = { message: String, code: Int? -> onCheckInError(message, code) }
        )
    }

}
