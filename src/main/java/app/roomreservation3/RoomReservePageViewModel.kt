/*
 * Backs the room reservation page by loading activities and rooms from the reserve/info endpoint,
 * letting the user pick an activity and then a room through pushed picker screens, and pushing a
 * calendar presenter once both are chosen. Selections live in private fields and are mirrored into
 * the view's primary and secondary input texts. onCreate wires the view's three actions and
 * subscribes to reservation events that clear both selections. onEnter reloads the data when it is
 * older than 30 minutes, and onPause cancels any pending request.
 */
package app.roomreservation3

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.core.AlertDialog
import app.core.EventBus2
import app.forms.SelectableListSheet
import app.main.StringIds
import app.reservation.RoomCalendarPresenter
import app.rooms.ActivityCategory
import app.rooms.Experience
import app.rooms.Room
import app.rooms2.RoomPickerScreen
import app.screens.base.BaseScreen2
import app.util.Logger
import app.util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONObject

class RoomReservePageViewModel(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val enabled: Boolean
) : BaseScreen2() {
    /**
     * Both are null until picked and are set back to null by reservation events; selectedRoom
     * becomes the default room whenever a new activity is chosen.
     */
    private var selectedActivity: ActivityCategory? = null
    private var selectedRoom: Room? = null

    // network request
    private var activeRequest: NetworkRequest? = null

    // Used to check if the room reservation has to be loaded again
    private var lastLoadedTime = 0L

    // Shows an alertDialog
    var dialogState by mutableStateOf<AlertDialog?>(null)

    var roomReservation by mutableStateOf<Experience?>(null)

    val offsetState = mutableStateOf(IntSize(0, 0))

    /**
     * Copied from the last successful load and read by the pickers; until then the activity picker
     * gets an empty list and the room picker holds only the default room.
     */
    private var activities = emptyList<ActivityCategory>()
    private var rooms = emptyList<Room>()

    var onSelectionChanged: (IntSize) -> Unit = ::onDateChanged

    private val view =
        RoomReservationReservePageView(
            this,
            enabled
        )

    override fun createContent(): RoomReservationReservePageView = view

// NETWORK REQUESTS
    private fun loadReservationInfo() {
        // Cleared when the load succeeds or fails, and when the page pauses.
        view.dialogVisible = true

        // Cancel the previous request
        activeRequest?.cancel()
        // Only the newest request is kept, so a reload while one is pending cancels the older one
        // and onPause can cancel whatever is outstanding; parsed data goes to applyRoomReservation
        // and failures go to onReservationInfoError.
        activeRequest =
            ItemListRequest(
                url = "reserve/info",
                parser = ::parseRoomReservation,
                onSuccess = ::applyRoomReservation,
                onError = ::onReservationInfoError
            )
    }

    private fun onReservationInfoError(
        error: String,
        code: Int?
    ) {
        Logger.error("Failed to get activities and rooms")
        view.dialogVisible = false
        // Offers a retry that runs the whole load again; lastLoadedTime is left unchanged on
        // failure, so the next onEnter also reloads.
        dialogState =
            AlertDialog.retryCancelDialog(
                onRetryClicked = ::reloadAfterDialog
            )
    }

    private fun reloadAfterDialog(it: AlertDialog) {
        loadReservationInfo()
    }

    private fun parseRoomReservation(it: JSONObject) = Experience(it)

    private fun applyRoomReservation(roomReservation: Experience) {
        activities = roomReservation.activities
        rooms = roomReservation.rooms

        this.roomReservation = roomReservation
        view.dialogVisible = false
        // Marks the data as fresh for the 30-minute check in onEnter.
        lastLoadedTime = System.currentTimeMillis()
    }

    private fun filterRooms(activity: ActivityCategory): List<Room> {
        val anyRoom = Room.createDefault(context)
        // The default room always comes first, e.g. with rooms of ids 1, 2 and 5 and an activity
        // listing ids 2 and 5, the result is the default room, then room 2, then room 5.
        return listOf(anyRoom) + rooms.filter { activity.rooms.contains(it.id) }
    }

// USER INTERACTION
    private fun onDateChanged(it: IntSize) {
    }

    private fun showActivityPicker() {
        val title = context.getStringResource(StringIds.activityPickerTitle)
        val selectedItems = selectedActivity?.let { mutableListOf(it) } ?: mutableListOf()
        navigator?.push(
            SelectableListSheet(
                title,
                activities,
                selectedItems,
                false,
                onSelected = { onActivitiesLoaded(it.map { item -> item as ActivityCategory }) }
            )
        )
    }

    private fun onActivitiesLoaded(it: List<ActivityCategory>) {
        // Only the first picked entry is used, and first() throws NoSuchElementException on an
        // empty list. The room is reset to the default because the previous room may not belong to
        // the new activity's filtered list.
        this.selectedActivity = it.first()
        this.view.primaryInput = selectedActivity?.title ?: ""
        this.selectedRoom = Room.createDefault(context)
        this.view.secondaryInput = selectedRoom?.title ?: ""
    }

    private fun showRoomPicker() {
        val selected = selectedActivity
        // Without a chosen activity there is nothing to filter rooms by, so the room picker does
        // not open.
        if (selected != null) {
            val title = context.getStringResource(StringIds.roomPickerTitle)
            val rooms = filterRooms(selected)
            val selectedItems = selectedRoom?.let { mutableListOf(it) } ?: mutableListOf()
            navigator?.push(RoomPickerScreen(title, rooms, selectedItems, ::onRoomsPicked))
        }
    }

    private fun onRoomsPicked(it: List<Room>) {
        // As with activities, only the first entry counts, and an empty list makes first() throw.
        this.selectedRoom = it.first()
        this.view.secondaryInput = selectedRoom?.title ?: ""
    }

    private fun confirmReservation() {
        // The !! assertions below rely on this null check.
        if (selectedActivity != null && selectedRoom != null) {
            navigator?.push(RoomCalendarPresenter(selectedActivity!!, selectedRoom!!))
        }
    }

    override fun onEnter() {
        // 1000 * 60 * 30 is 1,800,000 ms. Because lastLoadedTime starts at 0, the first onEnter
        // always loads.
        if (System.currentTimeMillis() - lastLoadedTime > 1000 * 60 * 30) {
            // Reload reservation info every 30 minutes.
            loadReservationInfo()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here keeps a pending load from completing after the page is left.
        activeRequest?.cancel()
        view.dialogVisible = false
    }

    override fun onCreate() {
        super.onCreate()

        // The view's first, second and footer actions open the activity picker, open the room
        // picker and confirm, in that order.
        view.onFirstAction = this::showActivityPicker
        view.onSecondAction = this::showRoomPicker
        view.onFooterAction = this::confirmReservation

        // Reset input when a reservation event is emitted
        lifecycleOwner.lifecycle.coroutineScope.launch {
            // Only ReservationValue events get past the mapper. collectLatest cancels a reset
            // still running when a newer event arrives, and collection ends with the lifecycle
            // owner's scope.
            UpstreamFlowMapper(
                upstream = EventBus2.events
            ).collectLatest {
                // Stops before touching state if this collection was already cancelled.
                currentCoroutineContext().ensureActive()

                selectedRoom = null
                selectedActivity = null

                view.secondaryInput = ""
                view.primaryInput = ""
            }
        }
    }

    override fun getTitle(context: Context): String = context.getStringResource(StringIds.reservePageTitle)

    override fun onRefresh() {
        super.onRefresh()
        // A refresh dismisses any retry dialog still shown.
        dialogState = null
    }
}
