/*
 * Drives a house detail screen: it fetches one house by id, toggles its favorite status, and keeps
 * the house, the loading flags and any error dialog in Compose state. A successful load records
 * the time, replaces the house and then asks the member list to reload. onEnter only reloads once
 * the last success is over 30 minutes old. Each request field holds at most one live request
 * because every new call cancels the previous one. Failures show a retry dialog that reruns the
 * same call.
 */
package app.normezo.detail

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.data.request.FavoritesChangedEvent
import app.events.Freshman
import app.houses.edit.HouseEditScreen
import app.main.StringIds
import app.member.UserProfileScreen
import app.screens.base.BaseScreen2
import app.util.getStringResource
import app.util.jsonObjectOf
import app.events.GuestHouse as NormezoHouse
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.networking.requests.NetworkRequest

open class HouseDetailViewModel(initialHouse: NormezoHouse) : BaseScreen2() {
    var dialog: AlertDialog? by mutableStateOf(null)
    /**
     * JVM callers see the getter and setter as isLoadingState and setLoadingState instead of the
     * default accessor names.
     */
    @get:JvmName("isLoadingState") @set:JvmName("setLoadingState") var isLoading: Boolean by mutableStateOf(false)
    var isFavoriteLoading: Boolean by mutableStateOf(false)

    protected var request: NetworkRequest? = null
    private var favoriteRequest: NetworkRequest? = null
    var house: NormezoHouse by mutableStateOf(initialHouse)

    protected open fun loadHouse() {
        // Cancelling first keeps a slower, older response from overwriting the house after a newer
        // load has started.
        request?.cancel()

        isLoading = true
        request = ItemListRequest(
            null,
            "normezo/houses/${house.id}",
            null,
            { json -> NormezoHouse(json) },
            true,
            {
                // Only a success updates the timestamp, so a failed load leaves the next onEnter
                // free to try again.
                lastLoadTime = System.currentTimeMillis()
                isLoading = false
                house = it
                // Members are reloaded only after the house itself has arrived.
                members.loadMembers(false)
            },
            { _, _ ->
                isLoading = false
                // The retry action calls loadHouse again, which repeats the cancel and the loading
                // flag.
                dialog = AlertDialog.retryCancelDialog {
                    loadHouse()
                }
            },
        )
    }

    fun openEdit() {
        navigator?.push(HouseEditScreen(house))
    }

    fun reload() {
        loadHouse()
    }

    fun openUser(user: Freshman) {
        navigator?.push(UserProfileScreen(user))
    }

    fun addFavorite() {
        favoriteRequest?.cancel()

        isFavoriteLoading = true
        favoriteRequest = JsonRequest2(
            null,
            "normezo/houses/${house.id}/favorite",
            // Removes the favorite when the house already is one, otherwise adds it
            { if (house.isFavorite) delete(it) else post(it) },
            true,
            jsonObjectOf(),
            NormezoHouse.FACTORY::parse,
            {
                isFavoriteLoading = false
                // Pushes the updated house to every NormezoHouse listener, then signals that
                // favorites changed.
                EventBus.listeners[NormezoHouse::class]?.forEach { listener -> listener(listOf(it)) }
                // This runs after the listeners have received the updated house.
                EventBus2.post(FavoritesChangedEvent())
            },
            { _, _ ->
                isFavoriteLoading = false
                dialog = AlertDialog.retryCancelDialog {
                    addFavorite()
                }
            },
        )
    }

    /**
     * Starting at 0 makes the first onEnter always load, because the current time minus 0 is far
     * above the 30-minute limit.
     */
    var lastLoadTime: Long = 0
    override fun onEnter() {
        // Reload when the data is older than 30 minutes
        if ((System.currentTimeMillis() - lastLoadTime) > 1800000L) {
            loadHouse()
        }
    }

    override fun onPause() {
        // Unlike onClose, pausing also cancels the member request.
        request?.cancel()
        members.cancelRequest()
    }

    override fun onClose() {
        request?.cancel()
    }

    override fun onRefresh() {
        // Clears both this screen's dialog and the member list's dialog.
        dialog = null
        members.dismissDialog()
    }

    override fun getTitle(context: Context) = context.getStringResource(StringIds.houseDetailTitle)

    /**
     * This uses initialHouse.id, so member requests keep that id even if house is later replaced.
     */
    val members = HouseMembers(initialHouse.id)
    private val informationPage = HouseDetailInformationPageView(this)
    override fun createContent() = informationPage
}
