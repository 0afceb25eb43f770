/*
 * Loads and holds one house's details for the information tab, and opens the events list or the
 * event form for it. house, errorState and isLoading are Compose state that its view reads.
 * loadHouse cancels any running request, sets isLoading and requests houses/{id}. Success stores
 * the house and the time; failure clears isLoading and sets a retry/cancel dialog whose retry
 * calls loadHouse again. onEnter reloads only when the last success is over 30 minutes old.
 */
package belrarex.houses.detail

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.core.AlertDialog
import app.main.StringIds
import app.screens.base.BaseScreen2
import app.util.getStringResource
import belrarex.houses.events.HouseEventsScreen
import app.belrarex.event.EventFormScreen
import alnotix.BelraRexHouse
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONObject

class HouseInfoPage(initialHouse: BelraRexHouse) : BaseScreen2() {

    var house by mutableStateOf(initialHouse)

    /**
     * Stays 0 until the first success, so an onEnter before then always reloads.
     */
    private var lastLoadedAt = 0L

    var errorState by mutableStateOf<AlertDialog?>(null)

    @get:JvmName("isLoadingState") @set:JvmName("setLoadingState") var isLoading by mutableStateOf(false)

    private var request: NetworkRequest? = null
    private val view = BelraRexHouseDetailInformationPageView(this)

    override fun createContent(): BelraRexHouseDetailInformationPageView = view

    override fun getTitle(context: Context): String = getStringResource(context, StringIds.houseInformation)

    override fun onEnter() {
        // Refresh when the house was loaded more than 30 minutes ago
        if (System.currentTimeMillis() - lastLoadedAt > 30 * 60_000L) {
            reload()
        }
    }

    override fun onPause() {
        request?.cancel()
    }

    override fun onCreate() {
        loadHouse()
    }

    override fun onRefresh() {
        // Only clears the error dialog; it starts no load.
        errorState = null
    }

    fun reload() {
        loadHouse()
    }

    private fun loadHouse() {
        // Cancelling first means only the newest request's callbacks update the state, for example
        // when onCreate and onEnter both start a load.
        request?.cancel()
        isLoading = true
        request = ItemListRequest(
            url = "houses/${house.id}",
            parser = ::parseHouse,
            onSuccess = ::onHouseLoaded,
            onError = ::onHouseFailed
        )
    }

    private fun parseHouse(json: JSONObject): BelraRexHouse = BelraRexHouse(json)

    private fun onHouseLoaded(item: BelraRexHouse) {
        lastLoadedAt = System.currentTimeMillis()
        isLoading = false
        // The new house's id is used by the next loadHouse.
        house = item
    }

    private fun onHouseFailed(error: String, code: Int?) {
        isLoading = false
        errorState = AlertDialog.retryCancelDialog(onRetryClicked = ::retryAfterDialog)
    }

    private fun retryAfterDialog(dialog: AlertDialog) {
        loadHouse()
    }

    fun openEvents() {
        // Opens the events list for the copy held now, which may be newer than the initial house.
        navigator?.push(HouseEventsScreen(house))
    }

    /** Opens the form for a new event of this house. */
    fun openCreateEvent() {
        navigator?.push(EventFormScreen(house))
    }
}
