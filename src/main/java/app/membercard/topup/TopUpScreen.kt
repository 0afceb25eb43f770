/*
 * Drives the member-card top-up screen: it loads top-up info for the held card into the view, and
 * on the top-up button requests a payment url for the view's selected product and opens it with a
 * view intent. Two nullable request fields keep the latest request of each kind, so a reload,
 * retry or destroy can cancel it first. Each success and error callback clears the refresh flag or
 * loading overlay before showing its result or dialog. A companion factory maps a status string to
 * an alert.
 */
package app.membercard.topup

import android.content.Context
import app.core.AlertDialog
import app.core.EventBus2
import app.main.StringIds
import app.util.IntentUtils
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import wallet.CardItem

/**
 * Top-up screen for a member card.
 *
 * Flow:
 *   - fetches top-up info from `users/me/cards/{cardNumber}/top-up-info`
 *   - renders it in [MemberCardTopUpScreenView]
 *   - on the top-up button, requests a payment url for the selected product and opens it
 */
class TopUpScreen(private var card: CardItem) : DeferredActionScreen() {

    /**
     * Lazy, so createView and the callback wiring below share one view instance.
     */
    override val view: MemberCardTopUpScreenView by lazy { MemberCardTopUpScreenView(context, this) }

    override fun createView(): MemberCardTopUpScreenView = view

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Loading starts whenever the base class runs this hook, and the view callbacks are wired
        // just after it.
        loadTopUpInfo()

        view.onBackButtonClicked = { closeOnBack() }
        view.onRefreshPulled = { refreshOnPull() }
        view.onTopUpButtonClicked = { startTopUp() }
    }

    /**
     * Loads (or reloads) the top-up info:
     * `users/me/cards/{cardNumber}/top-up-info`.
     */
    private fun loadTopUpInfo() {
        view.isRefreshing = true
        // Cancelling before replacing the field means only one top-up-info request is held at a
        // time, so a pull-to-refresh during a load does not leave two results racing into the
        // view.
        refreshRequest?.cancel()
        refreshRequest = ItemListRequest(
            url = "users/me/cards/${card.cardNumber}/top-up-info",
            parser = TopUpInfo.Companion::fromJSON,
            onSuccess = ::onTopUpInfoReceived,
            onError = ::showRetryError,
            onServerError = ::showTopUpInfoError
        )
    }

    /**
     * Clears the spinner before assigning, so the view shows the new info without a refresh
     * indicator.
     */
    private fun onTopUpInfoReceived(it: TopUpInfo) {
        view.isRefreshing = false
        view.info = it
    }

    private fun refreshOnPull() {
        loadTopUpInfo()
    }

    /**
     * User tapped the top-up button.
     */
    private fun startTopUp() {
        requestPaymentUrl()
    }

    /**
     * Fetches the payment url for the selected product and opens it.
     */
    private fun requestPaymentUrl() {
        view.isLoadingOverlay = true
        // Any earlier payment-url request is cancelled, so repeated taps or retries keep at most
        // one outstanding.
        paymentUrlRequest?.cancel()

        val url = "users/me/cards/${card.cardNumber}/top-up-paymenturl"
        val product = view.selectedProduct
        // With no product selected, the id falls back to an empty string and the request is still
        // made.
        val productId = product?.id ?: ""
        val params = listOf(
            "productId" to productId
        )

        paymentUrlRequest = ItemListRequest(
            url = url,
            params = params,
            parser = PaymentUrl.Companion::fromJSON,
            onSuccess = ::onPaymentUrlReceived,
            onError = ::onPaymentUrlError
        )
    }

    private fun onPaymentUrlReceived(it: PaymentUrl) {
        view.isLoadingOverlay = false
        // The returned url is opened outside this screen; the overlay is cleared first so the
        // screen is usable on return.
        IntentUtils.startIntent(context, IntentUtils.createViewIntent(it.paymentUrl))
    }

    private fun onPaymentUrlError(message: String, statusCode: Int?) {
        view.isLoadingOverlay = false
        // Only a retry action is given here, so dismissing leaves the screen open rather than
        // popping it.
        view.alertHandler = (AlertDialog.retryCancelDialog(
            onRetryClicked = { retryPaymentUrl(it) }
        ))
    }

    private fun retryPaymentUrl(it: AlertDialog) {
        requestPaymentUrl()
    }

    /**
     * Server errors for the info load are not retryable here: pressing OK pops the screen.
     */
    private fun showTopUpInfoError(errorMessage: String, statusCode: Int?) {
        view.isRefreshing = false
        view.alertHandler = (
            AlertDialog.okDialog(
                getStringResource(context, StringIds.errorTitle),
                errorMessage,
                onOKClicked = { closeOnError(it) }
            )
        )
    }

    private fun closeOnError(it: AlertDialog) {
        parentContainer?.pop()
    }

    private fun retryTopUpInfo(it: AlertDialog) {
        loadTopUpInfo()
    }

    private fun showRetryError(message: String, statusCode: Int?) {
        view.isRefreshing = false

        //show an error dialog with retry option, and close the screen on error.
        view.alertHandler = (AlertDialog.retryCancelDialog(
            onRetryClicked = { retryTopUpInfo(it) },
            onCancelClicked = { closeOnError(it) }
        ))
    }

    /**
     * Back navigation only pops; it does not cancel requests, which onDestroy handles.
     */
    private fun closeOnBack() {
        parentContainer?.pop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both outstanding requests are cancelled when the screen is destroyed.
        refreshRequest?.cancel()
        paymentUrlRequest?.cancel()
    }

    /**
     * Shows the status alert for a top-up update.
     *
     * @param status `pending` | `success` | `failed`
     */
    fun showAlert(status: String?) {
        // For pending and success, pressing OK runs finishWithTopUpNotice; for failed, the dialog
        // has no OK action; other values yield a null alert.
        val alert = createAlert(context, status) { finishWithTopUpNotice() }
        view.alertHandler = alert
    }

    private var refreshRequest: ItemListRequest<TopUpInfo>? = null
    private var paymentUrlRequest: ItemListRequest<PaymentUrl>? = null

    //status alert factory for top up status updates (pending, success, failure)
    companion object {
        /**
         * Maps "pending", "success" and "failed" to ok dialogs from string resources, and any
         * other value, including null, to null. Only pending and success call onTopUpFinished,
         * which defaults to a no-op.
         */
        fun createAlert(
            context: Context,
            status: String?,
            onTopUpFinished: () -> Unit = ::doNothing
        ): AlertDialog? = when (status) {

            "pending" -> {
                AlertDialog.okDialog(
                    title = getStringResource(context, StringIds.topUpPendingTitle),
                    text = getStringResource(context, StringIds.topUpPendingMessage),
                    onOKClicked = { onTopUpFinished() }
                )
            }

            "success" -> {
                AlertDialog.okDialog(
                    title = getStringResource(context, StringIds.topUpSuccessTitle),
                    text = getStringResource(context, StringIds.topUpSuccessMessage),
                    onOKClicked = { onTopUpFinished() }
                )
            }

            "failed" -> {
                AlertDialog.okDialog(
                    title = getStringResource(context, StringIds.topUpFailedTitle),
                    text = getStringResource(context, StringIds.topUpFailedMessage)
                )
            }

            else -> null
        }

        private fun doNothing() {}
    }

    private fun finishWithTopUpNotice() {
        // The event is posted before popping, so listeners learn of the finished top-up while the
        // screen is still in its container.
        EventBus2.post(TopUpFinishedEvent())
        parentContainer?.pop()
    }
}
