/*
 * Shows one room reservation read only, with its answers split over three disabled forms (general,
 * activity and room), and lets the user refresh it or cancel it. What is shown comes from the item
 * passed in, or from the item a refresh returns. show replaces the held item, so later requests
 * use that item's id. Refresh and cancel share one request field, so starting either one cancels
 * the other. A successful cancel posts the server's message as a MessageEvent and pops the screen,
 * while a failure shows an ok dialog with the message.
 */
package app.roomreservation2

import app.R
import app.core.AlertDialog
import app.core.EventBus2
import app.data.request.MessageEvent
import app.forms.FormViewModel
import app.main.StringIds
import app.rooms.RoomReservationItem
import app.util.getStringOrThrow
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import org.json.JSONObject

/**
 * One of the user's room reservations (from My reservations): what, where and when, its status and
 * the answers it was made with, read only. It can be cancelled; the list then reloads.
 */
class RoomReservationDetailScreen(private var item: RoomReservationItem) : DeferredActionScreen() {

    /**
     * One form model per section of the reservation's form; show fills each one and onDestroy
     * disposes of it.
     */
    private val general by lazy { FormViewModel(this) }
    private val activityForm by lazy { FormViewModel(this) }
    private val roomForm by lazy { FormViewModel(this) }
    private val screenView by lazy { RoomReservationDetailScreenView(context, this, general, activityForm, roomForm) }
    /**
     * The refresh or cancel request in flight, whichever started last.
     */
    private var request: NetworkRequest? = null

    init {
        visibility = Visibility.GONE
    }

    override fun createView() = screenView

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { parentContainer?.pop() }
        screenView.onRefreshPulled = { load() }
        screenView.onTermsLinkClicked = { parentContainer?.push(TextPageScreen("textpages/reserveTermsAndConditions", true)) }
        screenView.onCancelButtonClicked = { confirmCancel() }
        // The first display uses the item handed in; no request is made until the user pulls to
        // refresh.
        show(item)
    }

    private fun show(reservation: RoomReservationItem) {
        item = reservation
        screenView.reservationItem = reservation
        // A missing form or section gives an empty field list, so a reservation without answers
        // clears that form.
        listOf(general to reservation.form?.general, activityForm to reservation.form?.activity, roomForm to reservation.form?.room).forEach { (form, fields) ->
            form.setFields(fields.orEmpty())
            // The forms are disabled after every fill, including after a refresh, because the
            // answers are only shown.
            form.setFieldsEnabled(false)
        }
    }

    private fun load() {
        // Stops any refresh or cancel still running before this refresh starts.
        request?.cancel()
        screenView.isRefreshing = true
        // GET the reservation by the current item's id; on success show swaps in the new item and
        // refills the three forms.
        request = ItemListRequest(
            url = "reserve/myRoomReservations/${item.id}",
            parser = { json: JSONObject -> RoomReservationItem(json) },
            onSuccess = {
                screenView.isRefreshing = false
                show(it)
            },
            onError = { message, _ ->
                screenView.isRefreshing = false
                screenView.alertHandler = AlertDialog.okDialog(getStringResource(context, StringIds.errorTitle), message)
            },
        )
    }

    private fun confirmCancel() {
        // Nothing is sent until the user confirms; only the confirm button leads to
        // cancelReservation.
        screenView.alertHandler = AlertDialog.confirmationDialog(
            title = getStringResource(context, R.string.reservation_cancel_confirm_title),
            text = getStringResource(context, R.string.reservation_cancel_confirm_text),
            confirmButtonText = getStringResource(context, StringIds.cancelReservation),
            onConfirmClicked = { cancelReservation() },
        )
    }

    /** POST reserve/myRoomReservations/{id}/cancel answers {message}; the list reloads on the posted event. */
    private fun cancelReservation() {
        request?.cancel()
        screenView.isLoadingInOverlay = true
        // POSTs an empty JSON body. The reply's message goes onto the event bus before the screen
        // pops, so a listener for MessageEvent can show it. A null failure message becomes empty
        // dialog text.
        request = JsonRequest2(
            path = "reserve/myRoomReservations/${item.id}/cancel",
            method = { post(it) },
            body = JSONObject(),
            parseResponseFunction = { json: JSONObject -> json.getStringOrThrow("message", "") },
            onSuccess = { message ->
                screenView.isLoadingInOverlay = false
                EventBus2.post(MessageEvent(message))
                parentContainer?.pop()
            },
            onFailure = { message, _ ->
                screenView.isLoadingInOverlay = false
                screenView.alertHandler = AlertDialog.okDialog(getStringResource(context, R.string.reservation_cancel_failed_title), message.orEmpty())
            },
        )
    }

    override fun onPause() {
        super.onPause()
        // Clears the dialog whenever the screen is paused.
        screenView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
        // The three form models are disposed after the last request is cancelled.
        listOf(general, activityForm, roomForm).forEach { it.dispose() }
    }
}
