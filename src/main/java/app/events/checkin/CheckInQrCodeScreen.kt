package app.events.checkin

import app.events.NormezoEvent
import app.events.QrCode
import app.core.EventBus
import normezo.freshmen.detail.FreshmenDetailPresenter
import app.compose.extensions.cancelCallbacks
import app.compose.extensions.postAtEpochMillis
import app.compose.extensions.postDelayed
import app.compose.extensions.replaceAll
import app.compose.extensions.mergeUpdatedElements
import app.core.AlertDialog
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.events.Freshman
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

open class CheckInQrCodeScreen(private val event: NormezoEvent) : DeferredActionScreen() {
    /**
     * Lazy so that freshmanCheckIns, declared below, is already set when the view is built. An
     * eager initializer would run first and pass null.
     */
    private val viewState by lazy { NormezoEventCheckInQRCodeScreenView(context, this, freshmanCheckIns) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val freshmanCheckIns: FreshmanCheckInsList = FreshmanCheckInsList(event.id)

    private var pendingRequest: NetworkRequest? = null

    init {
        // Start with a hidden view
        visibility = DeferredActionScreen.Visibility.GONE
    }

    /**
     * Clears the handler first, so at most one scheduled refresh is pending at any time.
     */
    private fun refreshQRCodeAtExpiration() {
        // Drop any previously scheduled refresh
        mainHandler.cancelCallbacks()

        if (event.isNotStarted()) {
            // Event hasn't started yet, come back when it starts to populate the correct screen
            mainHandler.postAtEpochMillis(event.startMillis) { updateViewState() }
        }
        else if (event.isOngoing()) {
            viewState.qrCode?.let { qrCode ->
                // Get the earliest time of 1 minute before expiry and the end of the event
                // If that moment has already passed, immediately fetch a new QR code
                val earliestRefreshMillis = Math.min(qrCode.expirationMillis - 60_000, event.endMillis)
                // For example, a code expiring at 10:05:00 in an event ending at 10:30 refreshes
                // at 10:04:00. At 10:03:30 the delay is 30_000 ms.
                val delayMillis = earliestRefreshMillis - System.currentTimeMillis()
                if (delayMillis <= 0) {
                    requestQRCode()
                }
                else {
                    // The callback comes back here through updateViewState. By then the delay is
                    // zero or less, so a new code is requested.
                    mainHandler.postDelayed(delayMillis) { updateViewState() }
                }
                // A code is already shown, so the initial-fetch branch below is skipped.
                return
            }

            // No QR code received yet
            if (!viewState.refreshing) {
                // The isRefreshing guard prevents a second request while the first code is still
                // loading.
                requestQRCode()
            }
        }
        else {
            // Event has ended; requestQRCode only reloads the check-in list when needed
            requestQRCode()
        }
    }

    private fun parseQRCode(json: JSONObject) = QrCode.FACTORY.parse(json)

    private fun onQRCodeReceived(forceRefresh: Boolean, qrCode: QrCode) {
        viewState.refreshing = false
        viewState.loadingQRCode = false
        viewState.qrCode = qrCode

        updateViewState()

        // Pull-to-refresh passes forceRefresh, so the list reloads even when it is not stale.
        if (forceRefresh || freshmanCheckIns.needsRefresh) {
            freshmanCheckIns.reloadIfVisible(false)
        }
    }

    private fun requestQRCode(forceRefresh: Boolean = false) {
        // Computed before the ongoing check so that events that are not running can still reload
        // the check-in list.
        val refreshAll = forceRefresh || freshmanCheckIns.needsRefresh

        // Only pull QR codes while the event is ongoing
        if (!event.isOngoing()) {
            if (refreshAll) {
                freshmanCheckIns.reloadIfVisible(false)
            }
            return
        }

        // Only the latest request may set qrCode, so older responses are cancelled.
        pendingRequest?.cancel()

        if (viewState.qrCode == null || refreshAll) {
            // Only reset the view when we need to update it, otherwise simply keep showing the old QR code
            viewState.refreshing = true
        }

        // Set on every request, while isRefreshing is set only above. Both are cleared on success
        // and on error.
        viewState.loadingQRCode = true

        // Send out a request to obtain a QR code that is valid for a certain amount of time
        pendingRequest = ItemListRequest(
                url = "normezo/events/${event.id}/checkIn/generateQR",
                parser = this::parseQRCode,
                onSuccess = { qrCode -> onQRCodeReceived(forceRefresh, qrCode) },
                onError = this::showQRRequestError)
    }

    private fun showQRRequestError(errorMessage: String, statusCode: Int?) {
        viewState.refreshing = false
        viewState.loadingQRCode = false
        // Retrying does not force a refresh, so the list reloads only when needsRefresh.
        viewState.alertHandler = AlertDialog.retryCancelDialog(onRetryClicked = ::onErrorAlertRetry)
    }

    private fun onErrorAlertRetry(dialog: AlertDialog) {
        requestQRCode()
    }

    // When updated users are published, replace them in the check-in list
    private fun onNormezoUsersUpdated(users: List<Freshman>) {
        freshmanCheckIns.items.mergeUpdatedElements(users) { (it as Freshman).id }
    }

    override fun createView() = viewState

    override fun installInsetsListener() {
        super.installInsetsListener()

        viewState.title = event.title

        viewState.onBackButtonClicked = { navigateBack() }
        viewState.onRefreshPulled = { requestQRCode(true) }
        viewState.onUserClicked = { user -> onUserClicked(user) }

        // Start listening for UserProfile changes
        val subscribers = EventBus.listeners
        val listeners = EventBus.listeners[Freshman::class] ?: ArrayList()
        // The bus stores (List<Any>) -> Unit, hence the cast. onDestroy removes an equal bound
        // reference to the same method on this instance.
        listeners.add(this::onNormezoUsersUpdated as (List<Any>) -> Unit)
        subscribers[Freshman::class] = listeners
    }

    override fun onResume() {
        super.onResume()

        // Handle with state view update
        updateViewState()
    }

    override fun onShow() {
        super.onShow()

        // Handle with state view update
        updateViewState()
    }

    // When this view is no longer active or visible, cancel any pending work
    override fun onPause() {
        super.onPause()

        // Drops any open alert so it does not reappear after resuming.
        viewState.alertHandler = null

        freshmanCheckIns.dismissDialog()

        // onResume and onShow reschedule through updateViewState.
        cancelPendingRefresh()
    }

    override fun onStop() {
        super.onStop()

        cancelPendingRefresh()
        pendingRequest?.cancel()
        viewState.refreshing = false
        viewState.loadingQRCode = false
    }

    override fun onDestroy() {
        super.onDestroy()

        pendingRequest?.cancel()
        freshmanCheckIns.cancelRequest()

        // Prevent strong references being held
        val subscribers = EventBus.listeners
        val listeners = EventBus.listeners[Freshman::class] ?: ArrayList()
        (listeners as MutableCollection<(List<Freshman>) -> Unit>).remove(this::onNormezoUsersUpdated)
        subscribers[Freshman::class] = listeners
    }

    private fun cancelPendingRefresh() {
        mainHandler.cancelCallbacks()
    }

    private fun updateViewState() {
        viewState.eventOngoing = event.isOngoing()
        viewState.eventEnded = event.isEnded()

        refreshQRCodeAtExpiration()
    }

    private fun onUserClicked(user: Freshman) {
        parentContainer?.push(FreshmenDetailPresenter(user))
    }

    private fun navigateBack() {
        parentContainer?.pop()
    }
}
