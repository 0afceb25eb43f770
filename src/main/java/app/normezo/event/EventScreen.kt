/*
 * Shows one event's details, keeps them current, and lets the user register, unregister and check
 * in. Data comes from ItemListRequest loads in refresh, from EventBus lists of events and houses,
 * and from the EventBus2 flow of registration requests. Each path stores the result in event and
 * pushes it to the overlay through applyEvent. refreshPending lets a reload be deferred while the
 * screen is out of view and run on the next onShow or onResume. A main-thread Handler re-evaluates
 * the check-in button at the event's start or end time.
 */
package app.normezo.event

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import app.compose.extensions.cancelCallbacks
import app.compose.extensions.postAtEpochMillis
import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.data.request.EventRegistrationRequest
import app.data.request.UpdatedEventRequest
import app.events.GuestHouse
import app.events.NormezoEvent
import app.events.checkin.CheckInQrCodeScreen
import app.events.checkin.QrScanScreen
import app.session.UserSession
import app.normezo.NormezoSession
import app.normezo.detail.HouseDetailScreen
import app.normezo.registration.RegistrationRequestPresenter
import app.house.event.EventCreateScreen
import app.house.event.EventEditScreen
import app.main.R
import app.network.ApiClient
import app.util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Starts GONE, and keeps the id apart from the optional event so the screen can load an event it
 * has not been given.
 */
class EventScreen : DeferredActionScreen {
    /**
     * Null until a load or an update arrives, and replaced whole on every success. Handlers that
     * need it return early while it is null.
     */
    private var event: NormezoEvent? = null
    private val eventId: String
    /**
     * Built on first use. createView and every handler then share this one instance.
     */
    private val normezoEventOverlay by lazy {
        createOverlay()
    }
    /**
     * Starts true, so the first onShow reloads even when an event was passed in.
     */
    private var refreshPending = true

    /**
     * Zero until the first successful load, and passed to ApiClient.runIfStale to decide whether
     * to mark a reload as pending.
     */
    private var lastRefreshTime: Long = 0

    /**
     * Runs the check-in timers on the main thread; cancelScheduledCallbacks clears it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The preset event is shown right away by applyEvent in onCreate, while the first show still
     * reloads it by id.
     */
    constructor(event: NormezoEvent): this(event.id) {
        this.event = event
    }

    constructor(eventId: String) {
        visibility = DeferredActionScreen.Visibility.GONE
        this.eventId = eventId
        this.registrations = EventRegistrationsViewModel(eventId)
    }

    /**
     * Holds the registrations for the same eventId. Its request is cancelled in onStop and
     * onDestroy, and it is reloaded after each successful refresh.
     */
    private val registrations: EventRegistrationsViewModel

    /**
     * Each request is kept so the next call of the same kind and onDestroy can cancel it.
     */
    private var eventRequest: ItemListRequest<NormezoEvent>? = null
    private var checkInRequest: NetworkRequest? = null
    private var unregisterRequest: NetworkRequest? = null

    override fun onShow() {
        super.onShow()

        // The block only sets the flag. refreshIfNeeded on the next line does the actual reload.
        ApiClient.runIfStale(lastRefreshTime) {
            refreshPending = true
        }

        refreshIfNeeded()
        updateCheckInButtonIfLoggedIn()
    }

    private fun refreshIfNeeded() {
        // Skips only when nothing is pending and an event is already loaded, so a screen created
        // from an id alone always loads.
        if (!refreshPending && event != null) {
            return
        }

        refreshPending = false
        refresh()
    }

    override fun createView() = normezoEventOverlay

    /**
     * Clears any shown dialog and stops the timers. onShow and onResume reschedule them through
     * updateCheckInButtonIfLoggedIn.
     */
    override fun onStop() {
        super.onStop()

        normezoEventOverlay.alertHandler = null
        registrations.cancelRequest()

        cancelScheduledCallbacks()
    }

    override fun onResume() {
        super.onResume()

        ApiClient.runIfStale(lastRefreshTime) {
            refreshPending = true
        }

        refreshIfNeeded()
        updateCheckInButtonIfLoggedIn()
    }

    override fun onPause() {
        super.onPause()

        cancelScheduledCallbacks()
    }

    /**
     * Undoes the listener registration from onCreate by reading each list, removing the same
     * function reference and writing the list back. It then cancels every request still in flight.
     */
    override fun onDestroy() {
        super.onDestroy()

        val listeners = EventBus.listeners
        val eventListeners = listeners[NormezoEvent::class] ?: ArrayList()
        eventListeners.remove(::onItemUpdated as (List<Any>) -> Unit)
        listeners[NormezoEvent::class] = eventListeners
        val houseListeners = listeners[GuestHouse::class] ?: ArrayList()
        houseListeners.remove(::onHousesUpdated as (List<Any>) -> Unit)
        listeners[GuestHouse::class] = houseListeners

        registrations.cancelRequest()

        eventRequest?.cancel()
        checkInRequest?.cancel()
        unregisterRequest?.cancel()
    }

    /**
     * Wires the overlay's callbacks to navigation and requests, subscribes to both buses, then
     * shows any preset event.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate() {
        super.onCreate()

        val overlay = normezoEventOverlay
        overlay.onBackButtonClicked = {
           parentContainer?.pop()
        }
        overlay.onRegistrationRequestClicked = { request ->
            val event = event
            if (event != null) {
                parentContainer?.push(
                    RegistrationRequestPresenter(
                        normezoEventRegistrationRequest = request,
                        normezoEvent = event,
                    )
                )
            }
        }
        overlay.onHouseClicked = { house ->
            parentContainer?.push(HouseDetailScreen(house))
        }

        // Opens the editor only when both the event and its house are known. Otherwise the tap
        // does nothing.
        overlay.onEditButtonClicked = {
            event?.apply {
                house?.let { house ->
                    parentContainer?.push(
                        EventEditScreen(
                           house = house,
                            event = this
                        )
                    )
                }
            }
        }
        overlay.onRegisterButtonClicked = ::registerButtonClicked
        overlay.onUnregisterButtonClicked = ::unregisterButtonClicked
        overlay.onCheckInButtonClicked = {
            val event = event
            if (event != null) {
                parentContainer?.push(QrScanScreen(event))
            }
        }
        overlay.onCheckInQRCodeButtonClicked = { onCheckInQrCodeButtonClicked() }

        overlay.onRefreshPulled = {
            refresh()
        }

        val listeners = EventBus.listeners
        val eventListeners = listeners[NormezoEvent::class] ?: ArrayList()
        // The bus stores (List<Any>) -> Unit, and this cast is unchecked. The handler relies on
        // only NormezoEvent lists being delivered under this key.
        eventListeners.add(::onItemUpdated as (List<Any>) -> Unit)
        listeners[NormezoEvent::class] = eventListeners
        val houseListeners = listeners[GuestHouse::class] ?: ArrayList()
        houseListeners.add(::onHousesUpdated as (List<Any>) -> Unit)
        listeners[GuestHouse::class] = houseListeners

        // collectLatest drops handling of an older registration request when a newer one arrives.
        // The collector ends with the lifecycle scope.
        lifecycleScope.launch {
            EventBus2.events.filterIsInstance<EventRegistrationRequest>().collectLatest { registrationRequest ->
                currentCoroutineContext().ensureActive()

                // Only requests for the loaded event count. While event is null its id is null, so
                // no request matches.
                if (registrationRequest.eventId == event?.id) {
                    refreshPending = true

                    // When the screen is out of view the flag stays set, and onShow or onResume
                    // performs the reload.
                    if (overlay.isAttachedToWindow) {
                        // Reload on screen.
                        refreshIfNeeded()
                    }
                }
            }
        }

        applyEvent()
    }

    private fun onCheckInQrCodeButtonClicked() {
        val event = event ?: return
        parentContainer?.push(CheckInQrCodeScreen(event))
    }

    /**
     * Only a house matching the shown event's house triggers work. The loop stops at the first
     * match, either reloading now or deferring the reload.
     */
    private fun onHousesUpdated(houses: List<GuestHouse>?) {
        val houses = houses.orEmpty()
        if(houses.isEmpty()) {
            return
        }

        for(house in houses) {
            if(house.id != normezoEventOverlay.normezoEvent?.house?.id) {
                // House not updated.
                continue
            }

            if(normezoEventOverlay.isAttachedToWindow) {
                // Reload immediately. The screen is in view.
                refresh()
                return
            } else {
                // Reload later because the screen is not in view.
                refreshPending = true
            }

            break
        }
    }

    /**
     * Takes the first item with the current event's id and ignores lists without it. This also
     * receives the screen's own broadcasts after register and unregister.
     */
    private fun onItemUpdated(items: List<NormezoEvent>) {
        val newEvent = items.firstOrNull { it.id == event?.id }

        if(newEvent != null) {
            this.event = newEvent
            applyEvent()
        }
    }

    private fun registerButtonClicked() {
        showRegisterAlert()
    }

    private fun unregisterButtonClicked() {
        showUnregisterAlert()
    }

    /**
     * Cancels any earlier load so only the newest result is applied. On success it stamps
     * lastRefreshTime, applies the event and, if the overlay asks, reloads registrations. On
     * failure it offers a dialog whose confirm button calls refresh again.
     */
    private fun refresh() {
        eventRequest?.cancel()

        val overlay = normezoEventOverlay
        overlay.isRefreshing = true

        eventRequest = ItemListRequest(
            url = "normezo/events/$eventId",
            parser = { NormezoEvent(it) },
            onSuccess = { event ->
                lastRefreshTime = System.currentTimeMillis()

                overlay.isRefreshing = false
                this.event = event
                applyEvent()

                if (normezoEventOverlay.shouldShowRegistrations) {
                    // The false argument is passed through unchanged to loadRegistrations.
                    registrations.loadRegistrations(false)
                }
            },
            onError = { _, _ ->
                overlay.isRefreshing = false

                val handler = AlertDialog().apply {
                    title = context.getStringResource(R.string.event_load_error_title)
                    text = context.getStringResource(R.string.event_load_error_message)
                    setConfirmButton(context.getStringResource(R.string.retry)) {
                        refresh()
                    }
                    setCancelButton(context.getStringResource(R.string.cancel))
                }

                overlay.alertHandler = handler
            },
        )
    }

    /**
     * Despite its name this sends EventRegisterRequest, which is the register action confirmed in
     * showRegisterAlert. The loading overlay stays on until one of the three callbacks clears it.
     */
    private fun requestCheckIn() {
        val event = event ?: return

        normezoEventOverlay.isLoadingInOverlay = true

        checkInRequest?.cancel()

        // Failures split in two. onError offers a retry, while onNetworkError shows the server's
        // text in an OK dialog.
        checkInRequest = EventRegisterRequest(
            event = event,
            onSuccess = { onCheckInSucceeded(it) },
            onError = { _, _ -> onCheckInError() },
            onNetworkError = { text, _ -> onCheckInServerError(text) }
        )
    }

    /**
     * Updates both the field and the overlay, then announces the new event on both buses so other
     * screens holding it update too.
     */
    private fun onCheckInSucceeded(newEvent: NormezoEvent) {
        normezoEventOverlay.isLoadingInOverlay = false

        event = newEvent
        normezoEventOverlay.normezoEvent = newEvent

        // Invokes every listener for NormezoEvent, including this screen's onItemUpdated, which
        // applies the same event a second time.
        EventBus.listeners[NormezoEvent::class]?.forEach { it(listOf(newEvent)) }
        EventBus2.post(UpdatedEventRequest(newEvent))

        normezoEventOverlay.alertHandler = AlertDialog.okDialog(
            title = context.getStringResource(R.string.event_register_success_title),
            text = context.getStringResource(R.string.event_register_success_message),
        )
    }

    private fun onCheckInError() {
        normezoEventOverlay.isLoadingInOverlay = false

        this.normezoEventOverlay.alertHandler = AlertDialog.retryCancelDialog {
            requestCheckIn()
        }
    }

    private fun onCheckInServerError(text: String) {
        normezoEventOverlay.isLoadingInOverlay = false

        normezoEventOverlay.alertHandler = AlertDialog.okDialog(
            title = context.getStringResource(R.string.event_register_error_title),
            text = text,
        )
    }

    /**
     * The request is sent only after the user confirms. Cancelling the dialog leaves everything
     * unchanged.
     */
    private fun showRegisterAlert() {
        normezoEventOverlay.alertHandler = AlertDialog.confirmationDialog(
            title = context.getStringResource(R.string.event_register_confirm_title),
            text = context.getStringResource(R.string.event_register_confirm_message),
            confirmButtonText = getStringResource(context, R.string.event_register_confirm_button),
            onConfirmClicked = {
                requestCheckIn()
            },
        )
    }

    /**
     * Mirrors requestCheckIn for leaving an event but has a single error path with retry. Success
     * shows no dialog.
     */
    private fun requestUnregister() {
        val event = event ?: return

        normezoEventOverlay.isLoadingInOverlay = true

        unregisterRequest?.cancel()

        unregisterRequest = EventUnregisterRequest(
            event = event,
            onSuccess = { onUnregisterSucceeded(it) },
            onError = { _, _ -> onUnregisterError() },
        )
    }

    private fun onUnregisterSucceeded(newEvent: NormezoEvent) {
        normezoEventOverlay.isLoadingInOverlay = false

        event = newEvent
        normezoEventOverlay.normezoEvent = newEvent

        EventBus.listeners[NormezoEvent::class]?.forEach { it(listOf(newEvent)) }
        EventBus2.post(UpdatedEventRequest(newEvent))
    }

    private fun onUnregisterError() {
        normezoEventOverlay.isLoadingInOverlay = false

        this.normezoEventOverlay.alertHandler = AlertDialog.retryCancelDialog {
            requestUnregister()
        }
    }

    private fun showUnregisterAlert() {
        normezoEventOverlay.alertHandler = AlertDialog.confirmationDialog(
            title = context.getStringResource(R.string.event_unregister_confirm_title),
            text = context.getStringResource(R.string.event_unregister_confirm_message),
            confirmButtonText = getStringResource(context, R.string.event_unregister_confirm_button),
            onConfirmClicked = {
                requestUnregister()
            },
        )
    }

    /**
     * Enables the button only while the event is ongoing, then schedules the next change. The
     * scheduled callback calls back here, so the timers chain.
     */
    private fun updateCheckInButton() {
        val event = event ?: return
        normezoEventOverlay.isCheckInButtonEnabled = event.isOngoing()

        scheduleCheckInRefresh()
    }

    /**
     * Both a user status and a logged-in session are required. Otherwise the button state is left
     * as it is and no timer is scheduled.
     */
    private fun updateCheckInButtonIfLoggedIn() {
        val user = NormezoSession.getUserStatus()
        if (user != null && UserSession.isLoggedIn()) {
            updateCheckInButton()
        }
    }

    // Updates the check-in button again when check-in opens or ends.
    private fun scheduleCheckInRefresh() {
        val event = event ?: return

        // Clears any earlier timer so at most one is pending after this call.
        cancelScheduledCallbacks()

        // Example: before the start of an event that allows check-in, the first timer fires at
        // startMillis and enables the button. Now ongoing, it schedules endMillis, when the button
        // is disabled and, with the event neither upcoming nor ongoing, nothing more is scheduled.
        if (event.canCheckIn && event.isNotStarted()) {
            handler.postAtEpochMillis(event.startMillis) {
                updateCheckInButton()
            }
        } else if (event.isOngoing()) {
            handler.postAtEpochMillis(event.endMillis) {
                updateCheckInButton()
            }
        }
    }

    private fun cancelScheduledCallbacks() {
        handler.cancelCallbacks()
    }

    /**
     * Leaves the overlay's event untouched while event is null, but still re-evaluates the
     * check-in button.
     */
    private fun applyEvent() {
        val event = event
        if (event != null) {
            normezoEventOverlay.normezoEvent = event
        }

        updateCheckInButtonIfLoggedIn()
    }

    /**
     * Hands the overlay this screen and the shared registrations view model.
     */
    private fun createOverlay(): NormezoEventDetailScreenView {
        return NormezoEventDetailScreenView(context, this, registrations)
    }
}
