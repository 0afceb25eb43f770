/*
 * Shows one event by id, fetches it from the events/<id> endpoint, and lets the user register,
 * unregister, edit it, or open its house or a registration request. Network callbacks store the
 * result in event, push it to the view through belraRexEvent, and, after registration changes,
 * broadcast it on both event buses. One flag, refreshEnabled, gates loadEvent. It is cleared when
 * a fetch starts and set again by the stale-time check in restoreInsets and dispatchPause, by
 * update messages collected in installInsetsListener, and by registration lookups for this event.
 * Pending requests are cancelled before being replaced and again in onDestroy.
 */
package app.belrarex

import androidx.lifecycle.coroutineScope
import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.data.request.EventRegistrationLookupRequest
import app.data.request.UpdatedEventLookupRequest as EventUpdatedRequest
import app.data.request.HouseEventSubmitRequest as HouseUpdatedRequest
import app.data.request.UpdatedEventLookupRequest
import app.belrarex.event.EventEditScreen
import app.main.StringIds
import app.network.ApiClient
import app.session.UserRole
import app.session.UserSession
import app.util.getStringResource
import belrarex.RegistrationRequestScreen
import belrarex.houses.detail.HouseDetailPage
import alnotix.BelraRexEvent
import alnotix.BelraRexHouse
import alnotix.BelraRexRegistrationRequest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.belrarex.login.BelraRexLoginScreen
import org.json.JSONObject

class EventDetailScreen(private val eventItemId: String) : DeferredActionScreen() {
    /**
     * Stays 0 until the first successful fetch stores the current time, and it is the value handed
     * to ApiClient.runIfStale.
     */
    private var lastRefreshTime: Long = 0
    /**
     * Built on first access, so createView and every callback share one view instance bound to
     * this screen and to eventHolder.
     */
    private val screen: BelraRexEventDetailScreenView by lazy { createScreen() }

    /**
     * Each request field holds only the latest request, so it can be cancelled before a new one
     * starts and in onDestroy.
     */
    private var eventRequest: ItemListRequest<BelraRexEvent>? = null
    private var registrationRequest: NetworkRequest? = null
    private var unregistrationRequest: NetworkRequest? = null
    /**
     * Shared with the view. Its registration load runs after a fetch only for editable events, and
     * it is cancelled on pause and destroy.
     */
    private val eventHolder = RegistrationListModel(eventItemId)

    private var event: BelraRexEvent? = null

    /**
     * Presetting the event lets updateScreenEvent in installInsetsListener show it before any
     * fetch completes.
     */
    constructor(event: BelraRexEvent) : this(event.id) {
        this.event = event
    }

    /**
     * Starts true, so the first loadEvent fetches even when the event was passed in.
     */
    private var refreshEnabled = true

    override fun createView(): BelraRexEventDetailScreenView = screen

    private fun onRefreshPulled() {
        fetchEvent()
    }

    private fun createScreen() : BelraRexEventDetailScreenView {
        return BelraRexEventDetailScreenView(context, this, eventHolder)
    }

    /**
     * Does nothing until an event is known. Success goes to applyNewEvent, which also shows a
     * confirmation dialog, and failures go to one of the two error handlers.
     */
    private fun requestEventRegistration() {
        val event = event ?: return
        screen.loadingInOverlay = true
        registrationRequest?.cancel()
        registrationRequest = RegisterRequest(event,::applyNewEvent,::showRegistrationError,::showErrorMessage)
    }

    private fun registerButtonClicked() {
        // A user who is not logged in as BelraRexUser gets a dialog whose confirm button pushes
        // the login screen instead of registering.
        if (!UserSession.isLoggedInAs(UserRole.BelraRexUser)) {

            screen.alertHandler = (AlertDialog.confirmationDialog(
                title = context.getStringResource(StringIds.B7),
                text = context.getStringResource(StringIds.A7),
                confirmButtonText = getStringResource(context, StringIds.z7),
                onConfirmClicked = { dlg ->
                    parentContainer?.push(BelraRexLoginScreen())
                }
            ))
        } else {
            screen.alertHandler = (AlertDialog.confirmationDialog(
                title = context.getStringResource(StringIds.v7),
                text = context.getStringResource(StringIds.u7),
                confirmButtonText = getStringResource(context, StringIds.t7),
                onConfirmClicked = { dlg -> requestEventRegistration() }
            ))
        }

    }

    private fun unregisterButtonClicked() {
        // Unlike registration, a user who is not logged in gets no dialog here.
        if (!UserSession.isLoggedInAs(UserRole.BelraRexUser)) return

        screen.alertHandler = (AlertDialog.confirmationDialog(
            title = context.getStringResource(StringIds.W7),
            text = context.getStringResource(StringIds.V7),
            confirmButtonText = getStringResource(context, StringIds.U7),
            onConfirmClicked = { dlg -> requestUnregistration() }
        ))
    }

    private fun updateScreenEvent() {
        // The elvis return leaves the view unchanged while no event is loaded.
        screen.belraRexEvent = event ?: return
    }

    private fun requestUnregistration() {
        val event = event ?: return
        screen.loadingInOverlay = true
        unregistrationRequest?.cancel()
        // Only two callbacks are passed here, so every failure goes to the retry dialog.
        unregistrationRequest = UnregisterRequest(event,::applyUpdatedEvent,::showUnregistrationError)
    }

    private fun published(newEvent: BelraRexEvent) {
        // Listeners stored under `BelraRexEvent::class` take a list of events; this screen's own
        // `onItemUpdated` is among them and receives the same event back.
        EventBus.listeners[BelraRexEvent::class]?.forEach { listener ->
            @Suppress("UNCHECKED_CAST")
            (listener as (List<BelraRexEvent>) -> Unit).invoke(listOf(newEvent))
        }
        // The posted message matches the EventUpdatedRequest alias collected in
        // installInsetsListener, so this screen sets refreshEnabled and refetches itself when
        // attached.
        EventBus2.post(
            UpdatedEventLookupRequest(newEvent)
        )
    }

    /**
     * Used after registering: apart from the final confirmation dialog, it does the same as
     * applyUpdatedEvent.
     */
    private fun applyNewEvent(_event: BelraRexEvent) {
        screen.loadingInOverlay = false
        event = _event
        screen.belraRexEvent = _event
        published(_event)

        screen.alertHandler = (AlertDialog.okDialog(
            title = getStringResource(context, StringIds.y7),
            text = context.getStringResource(StringIds.x7)
        ))
    }

    private fun applyUpdatedEvent(_event: BelraRexEvent) {
        screen.loadingInOverlay = false
        event = _event
        screen.belraRexEvent = _event
        published(_event)
    }

    private fun showRegistrationError(message: String, statusCode: Int?) {
        screen.loadingInOverlay = false
        // The dialog does not show message or statusCode. Retry re-runs requestEventRegistration,
        // which cancels any leftover request first.
        screen.alertHandler = (
            AlertDialog.retryCancelDialog(
                onRetryClicked = {
                    requestEventRegistration()
                }
            )
        )
    }

    private fun showUnregistrationError(message: String, statusCode: Int?) {
        screen.loadingInOverlay = false
        screen.alertHandler = (
            AlertDialog.retryCancelDialog(
                onRetryClicked = {
                    requestUnregistration()
                }
            )
        )
    }

    override fun restoreInsets() {
        super.restoreInsets()
        // Setting the flag here lets the following loadEvent refetch once the last refresh counts
        // as stale.
        ApiClient.runIfStale(lastRefreshTime) {
            refreshEnabled = true
        }
        loadEvent()
    }

    private fun fetchEvent() {
        // Cancelling first keeps at most one fetch alive. Both callbacks clear the refreshing
        // indicator.
        eventRequest?.cancel()
        screen.refreshing = true
        eventRequest = ItemListRequest(
            url = "events/$eventItemId",
            parser = { json: JSONObject -> BelraRexEvent(json) },
            onSuccess = { event ->
                lastRefreshTime = System.currentTimeMillis()
                screen.refreshing = false
                this.event = event
                updateScreenEvent()
                if (this.event?.canEdit == true) {
                    // Registrations are loaded only when the fetched event reports canEdit as
                    // true.
                    eventHolder.loadRegistrations(false)
                }
            },
            onError = { message, _ ->
                screen.refreshing = false

                val dialog = AlertDialog()
                dialog.setText(context.getStringResource(StringIds.S4))
                dialog.setTitle(context.getStringResource(StringIds.R4))

                dialog.setConfirmButton(context.getStringResource(StringIds.V0)) {
                    // Retry goes back through fetchEvent, which cancels the failed request and
                    // shows the refresh indicator again.
                    fetchEvent()
                }

                dialog.setCancelButton(context.getStringResource(StringIds.P0))
                screen.alertHandler = (dialog)
            }
        )
    }

    override fun dispatchPause() {
        super.dispatchPause()
        // Same re-arm-then-load step as restoreInsets.
        ApiClient.runIfStale(lastRefreshTime) {
            refreshEnabled = true
        }
        loadEvent()
    }

    private fun loadEvent() {
        // A fetch is skipped only when both refresh is disabled and an event is already held. For
        // example, with refreshEnabled false and event null, it still fetches.
        if (!refreshEnabled) {
            if (getEvent() != null) {
                return
            }
        }
        // Clearing the flag before fetching makes repeated calls no-ops until one of the re-arming
        // paths sets it again.
        refreshEnabled = false
        fetchEvent()
    }

    private fun getEvent() : BelraRexEvent? {
        return event
    }

    /* Installs event bus listeners and event screen listeners */
    override fun installInsetsListener() {
        super.installInsetsListener()
        screen.onBackButtonClicked = {
            navigateBack()
        }
        // Each view callback forwards to a private handler, so the handlers run only after this
        // method has wired them.
        screen.onRegistrationRequestClicked = { request ->
            onRegistrationRequested(request)
        }
        screen.onHouseClicked = { house ->
            onHouseClicked(house)
        }
        screen.onEditButtonClicked = {
            onEditClicked()
        }
        screen.onRegisterButtonClicked = {
            registerButtonClicked()
        }
        screen.onUnregisterButtonClicked = {
            unregisterButtonClicked()
        }
        screen.onRefreshPulled = {
            onRefreshPulled()
        }
        EventBus.register(::onItemUpdated)

        // Three collectors run in the lifecycle coroutine scope. collectLatest cancels an
        // unfinished handler when a newer message arrives, and ensureActive stops a cancelled one
        // before it acts.
        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<EventUpdatedRequest>().collectLatest {
                currentCoroutineContext().ensureActive()
                onEventLoaded()
            }
        }

        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<HouseUpdatedRequest>().collectLatest {
                currentCoroutineContext().ensureActive()
                onEventLoaded()
            }
        }

        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<EventRegistrationLookupRequest>().collectLatest { request ->
                currentCoroutineContext().ensureActive()
                // Only lookups for the event currently held trigger a reload. While event is null,
                // nothing matches.
                if (request.eventId == getEvent()?.id) {
                    refreshEnabled = true
                    // When detached, only the flag is set, so the next restoreInsets or
                    // dispatchPause call does the fetch.
                    if (screen.isAttachedToWindow) {
                        loadEvent()
                    }
                }
            }
        }

        updateScreenEvent()
    }

    override fun onPause() {
        super.onPause()
        // Clearing alertHandler drops any open dialog while the screen is paused.
        screen.alertHandler = (null)
        eventHolder.cancelRequest()
    }

    private fun onEditClicked() {
        val event = getEvent() ?: return
        // Editing needs both a loaded event and its house. Otherwise the click is ignored.
        val house = event.house ?: return

        parentContainer?.push(
            EventEditScreen(
                house = house,
                event = event
            )
        )
    }

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun onEventLoaded() {
        refreshEnabled = true
        if (screen.isAttachedToWindow) {
            loadEvent()
        }
    }

    private fun onRegistrationRequested(request: BelraRexRegistrationRequest) {
        val event = event ?: return
        parentContainer?.push(RegistrationRequestScreen(event, request))
    }

    private fun onHouseClicked(house: BelraRexHouse) {
        parentContainer?.push(HouseDetailPage(house))
    }

    private fun onItemUpdated(events: List<BelraRexEvent>) {
        // Only an event whose id equals the held event's id replaces it. Other events in the list
        // are ignored.
        events.firstOrNull { it.id == event?.id }?.also { event ->
            this.event = event
            updateScreenEvent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The bound reference to onItemUpdated matches the one registered in
        // installInsetsListener, since both are taken from this same instance.
        EventBus.unregister(::onItemUpdated)
        eventHolder.cancelRequest()
        eventRequest?.cancel()
        registrationRequest?.cancel()
        unregistrationRequest?.cancel()
    }

    /**
     * Used only as the third callback of a registration request. Unlike the retry dialogs, it
     * shows the message it receives.
     */
    private fun showErrorMessage(message: String, statusCode: Int?) {
        screen.loadingInOverlay = false
        screen.alertHandler = (
            AlertDialog.okDialog(
                title = getStringResource(context, StringIds.w7),
                text = message
            )
        )
    }
}
