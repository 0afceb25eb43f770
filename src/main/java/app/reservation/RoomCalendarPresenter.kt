/*
 * Loads and drives a month calendar of reservable time blocks for one activity and one room
 * choice. When shown, it wires the view's callbacks and loads the days of the first calendar
 * month. Each month change loads that month's days, and each tapped day loads the blocks for that
 * date. A tapped block opens the reservation overview. Day and block loads each keep at most one
 * request in a field, and the previous one is aborted when a new one replaces it. A failed load
 * shows a retry dialog that repeats the same fetch.
 */
package app.reservation

import app.core.AlertDialog
import app.main.StringIds
import app.roomreservation.overview.RoomReservationOverviewScreen
import app.rooms.ActivityCategory
import app.rooms.Room
import app.rooms.RoomStatus
import app.rooms.SlotAvailability
import app.util.Logger
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset

class RoomCalendarPresenter(
    private val selectedActivity: ActivityCategory,
    private val selectedRoom: Room
): DeferredActionScreen() {

    private var daysRequest: PagedListRequest2<*>? = null
    private var blocksRequest: PagedListRequest2<*>? = null
    /**
     * The view is built on first access and then reused, so `createView` and every callback work
     * on one shared instance.
     */
    private val state2: RoomReservationMonthOverviewScreenView by lazy(::createState)

    /**
     * Epoch seconds at UTC midnight on the first day of each month whose days loaded successfully.
     * A month is added only on success, so failed months can be fetched again.
     */
    private val fetchedMonths = mutableListOf<Long>()

    private fun createState() = RoomReservationMonthOverviewScreenView(getContext(), this)

    override fun createView(): RoomReservationMonthOverviewScreenView {
        return state2
    }

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    private fun fetchBlocks(date: LocalDate) {
        // Midnight UTC of the tapped date in epoch seconds, which is always a multiple of 86400.
        val timestamp = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond()
        state2.isRefreshingBlocks = true

        val queryParams = mutableListOf(
            "timestamp" to timestamp.toString(),
            "activityId" to selectedActivity.id
        )

        // The preference room is sent only when a concrete room was chosen rather than the "any"
        // value.
        if (selectedRoom.id != Room.getAnyValue()) {
            queryParams.add("preferenceRoomId" to selectedRoom.id)
        }

        blocksRequest?.abort()
        blocksRequest = PagedListRequest2(pageSize = -1,
            path = "reserve/blocks",
            parameters = queryParams,
            parser = { parseBlock(it) },
            onSuccess = { pageNumber, items -> onBlocksLoaded(pageNumber, items) },
            onError = { error, resultCode -> onBlocksError(date, error, resultCode)}
        )
    }

    private fun parseBlock(it: JSONObject): RoomStatus {
        return RoomStatus(it)
    }

    /**
     * With a preference room, each block goes to `preferenceRoomBlocks` if its room matches and to
     * `blocks` otherwise. For example, room ids A, B, A with preference A give two preference
     * blocks and one other block. Without a preference, all blocks go to `blocks`. The page number
     * is not used.
     */
    private fun onBlocksLoaded(pageNumber: Int, items: List<RoomStatus>) {
        state2.preferenceRoomBlocks.clear()
        state2.blocks.clear()

        if (selectedRoom.id != Room.getAnyValue()) {
            for (block in items) {
                if (block.roomId == selectedRoom.id) {
                    state2.preferenceRoomBlocks.add(block)
                } else {
                    state2.blocks.add(block)
                }
            }
        } else {
            state2.blocks.addAll(items)
        }
        state2.isRefreshingBlocks = false
    }

    /**
     * The error text and result code are ignored. The dialog's retry asks for the same date again.
     */
    private fun onBlocksError(date: LocalDate, error: String, resultCode: Int?) {
        state2.isRefreshingBlocks = false
        showBlockAlert(date)
    }

    private fun fetchDays(month: YearMonth) {
        // Months are identified by midnight UTC on their first day, the same key stored in
        // `fetchedMonths`.
        val timestamp = month.atDay(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond()

        // An already-loaded month returns here before the refreshing flag is set. Its days are
        // already in `state2.days`, which `resetState` does not clear.
        if (fetchedMonths.contains(timestamp)) {
            Logger.log("Month already fetched: " + timestamp)
            return
        }

        state2.isRefreshingCalendar = true

        val queryParams = mutableListOf(
            "timestamp" to timestamp.toString(),
            "activityId" to selectedActivity.id
        )

        if (selectedRoom.id != Room.getAnyValue()) {
            queryParams.add("preferenceRoomId" to selectedRoom.id)
        }

        daysRequest?.abort()
        // Success uses the timestamp captured above, not the page number, so the month that is
        // recorded is the one that was requested.
        daysRequest = PagedListRequest2(pageSize = -1,
            path = "reserve/days",
            parameters = queryParams,
            parser = { parseDay(it) },
            onSuccess = { pageNumber, items -> onDaysLoaded(timestamp, items) },
            onError = { error, resultCode -> onDaysError(month, error, resultCode)}
        )
    }

    private fun parseDay(it: JSONObject): SlotAvailability {
        return SlotAvailability(it)
    }

    /**
     * Days are appended, not replaced, so loaded months build up in `state2.days` across month
     * changes.
     */
    private fun onDaysLoaded(timestamp: Long, items: List<SlotAvailability>) {
        state2.days.addAll(items)
        fetchedMonths.add(timestamp)
        state2.isRefreshingCalendar = false
    }

    private fun onDaysError(month: YearMonth, error: String, resultCode: Int?) {
        state2.isRefreshingCalendar = false
        showDayAlert(month)
    }

    /**
     * The dialog's retry calls `fetchBlocks` with the same date. It replaces any dialog already
     * held by the view.
     */
    private fun showBlockAlert(date: LocalDate) {
        val handler = AlertDialog()
        handler.setText(getStringResource(getContext(), StringIds.load_error_text))
        handler.setTitle(getStringResource(getContext(), StringIds.load_error_title))
        handler.setConfirmButton(getStringResource(getContext(), StringIds.retry)) { fetchBlocks(date) }
        handler.setCancelButton(getStringResource(getContext(), StringIds.cancel))

        state2.alertHandler = handler
    }

    private fun showDayAlert(month: YearMonth) {
        val handler = AlertDialog()
        handler.setText(getStringResource(getContext(), StringIds.load_error_text))
        handler.setTitle(getStringResource(getContext(), StringIds.load_error_title))
        handler.setConfirmButton(getStringResource(getContext(), StringIds.retry)) { fetchDays(month) }
        handler.setCancelButton(getStringResource(getContext(), StringIds.cancel))

        state2.alertHandler = handler
    }

    /**
     * Aborts both requests and clears the refreshing flags, the day selection and both block
     * lists. Loaded days and `fetchedMonths` are kept.
     */
    private fun resetState() {
        daysRequest?.abort()
        blocksRequest?.abort()

        state2.isRefreshingCalendar = false
        state2.isRefreshingBlocks = false

        state2.calendarState.selectionState.selection = emptyList()
        state2.blocks.clear()
        state2.preferenceRoomBlocks.clear()
    }

    //region Callbacks

    private fun navigateBack() {
        parentContainer?.pop()
    }

    /**
     * The reset runs first, so blocks from the previous month's selected day disappear before the
     * new month's days are requested.
     */
    private fun onMonthChanged(month: YearMonth) {
        resetState()
        fetchDays(month)
    }

    private fun onDayClicked(date: LocalDate) {
        fetchBlocks(date)
    }

    private fun onBlockClicked(block: RoomStatus) {
        parentContainer?.push(RoomReservationOverviewScreen(selectedActivity, block))
    }

    //endregion

    override fun onShow() {
        super.onShow()

        //region Wire up callbacks
        state2.onBackButtonClicked = { navigateBack() }
        state2.onMonthChanged = { onMonthChanged(it) }
        state2.onDayClicked = { onDayClicked(it) }
        state2.onBlockClicked = { onBlockClicked(it) }

        //endregion

        state2.hasRoomPreference = selectedRoom.id != Room.getAnyValue()

        // Resetting here also clears refreshing flags left set by requests aborted in `onStop`.
        // Because `fetchedMonths` survives, a month loaded before a previous stop is not requested
        // again.
        resetState()
        fetchDays(state2.calendarFirstMonth)
    }

    /**
     * Clears any pending dialog and aborts in-flight requests when the screen stops. The
     * refreshing flags are reset on the next `onShow`.
     */
    override fun onStop() {
        super.onStop()
        state2.alertHandler = null
        daysRequest?.abort()
        blocksRequest?.abort()
    }

}
