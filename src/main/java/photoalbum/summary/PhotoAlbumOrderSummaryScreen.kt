/*
 * Drives the order summary for a photo album. On start it fetches the pricing config, lets the
 * user pick a member card, and posts an order of the selected photos once terms are accepted and a
 * confirmation dialog is confirmed. The view model holds the displayed state (loading, submitting,
 * config, selected card, current dialog) and exposes button callbacks, which onStart wires to this
 * screen's methods. Only one request is tracked at a time in activeRequest: each new load or
 * submit aborts the previous one, and onDestroy aborts whatever remains. While an order is
 * submitting, back navigation is blocked and start-time reloads are skipped.
 */
package photoalbum.summary

import app.compose.extensions.toJsonArray
import app.core.AlertDialog
import app.core.EventBus2
import app.main.StringIds
import app.photoalbums.OrderDismissedEvent
import app.photoalbums.PhotoAlbum
import app.photoalbums.PhotoItem
import app.picker.RequestSelectionScreen
import app.util.getStringResource
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.JsonRequest3
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject
import wallet.CardItem

class PhotoAlbumOrderSummaryScreen(private val photoAlbum: PhotoAlbum, private val selectedPhotos: List<PhotoItem>) : DeferredActionScreen() {

    /**
     * Built on first access rather than at construction, so context is read only then.
     */
    private val viewModel: OrderSummaryViewModel by lazy{createViewModel()}

    /**
     * Holds the most recent request, either the overview load or the order post, so a later load,
     * submit or onDestroy can abort it.
     */
    private var activeRequest: NetworkRequest? = null

    private fun createViewModel() = OrderSummaryViewModel(context, this, photoAlbum, selectedPhotos)

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    override fun onStart() {
        super.onStart()

        // Reading viewModel here builds it if createView has not already done so; the callbacks
        // are reassigned on every start.
        viewModel.onBackButtonClicked = ::goBack
        viewModel.onSelectMemberCardButtonClicked = ::openMemberCardSelection
        viewModel.onSubmitButtonClicked = ::submitClicked

        // Reloads on every start unless an order is being submitted. Any earlier load is aborted first.
        if (!viewModel.isSubmitting) {
            loadOrderOverview()
        }
    }

    override fun onPause() {
        super.onPause()

        // Dismiss alert dialog when no longer visible
        viewModel.alertHandler = null
    }

    override fun createView() =
        viewModel

    /**
     * Returning true reports the back press as handled, so the screen stays put while the order
     * request is in flight.
     */
    override fun onBackPressed(): Boolean {
        if (viewModel.isSubmitting) {
            // Disallow navigating away
            return true
        } else {
            return super.onBackPressed()
        }
    }

    private fun goBack() {
        parentContainer?.pop()
    }

    /*
     * Background networking
     */

    private fun loadOrderOverview() {
        // The previous request is aborted before its reference is replaced, otherwise nothing here
        // or in onDestroy could abort it any more.
        activeRequest?.abort()

        viewModel.isLoading = true
        // Each response item is parsed by ConfigJsonFactory.parse; success clears loading and
        // stores the config, and an error clears loading and shows a retry/cancel dialog.
        activeRequest = ItemListRequest(
            url = "photoalbums/orderOverview",
            parser = PhotoAlbumOrderSummaryConfig.ConfigJsonFactory::parse,
            onSuccess = this::applyLoadedConfig,
            onError = this::showLoadError
        )
    }

    private fun applyLoadedConfig(item: PhotoAlbumOrderSummaryConfig) {
        viewModel.isLoading = false
        viewModel.config = item
    }

    /**
     * The message and code are not shown; retry reloads the overview, while cancel pops this
     * screen.
     */
    private fun showLoadError(message: String, code: Int?) {
        viewModel.isLoading = false
        viewModel.alertHandler = AlertDialog.retryCancelDialog(
            onCancelClicked = { dismissScreen(it) },
            onRetryClicked = { retryLoad(it) }
        )
    }

    private fun dismissScreen(alertDialog: AlertDialog) {
        parentContainer?.pop()
    }

    private fun retryLoad(alertDialog: AlertDialog) {
        loadOrderOverview()
    }


    /*
     * Selecting member card
     */

    private fun openMemberCardSelection() {
        // Pushes a picker that fetches cards from users/me/cards and preselects the current card;
        // the chosen item is cast to CardItem?, so a null selection clears the card.
        parentContainer?.push(
            RequestSelectionScreen(
                title = getStringResource(context, StringIds.member_card_selection_title),
                requestUrlPath = "users/me/cards",
                parseItemFunction = ::parseMemberCard,
                selectedItem = viewModel.selectedMemberCard,
                onSelected = { applySelectedMemberCard(it as CardItem?) }
            )
        )
    }

    private fun parseMemberCard(json: JSONObject) = CardItem(json)

    private fun applySelectedMemberCard(selectedCard: CardItem?) {
        viewModel.selectedMemberCard = selectedCard
    }


    /*
     * Submitting order
     */

    private fun submitClicked() {
        confirmOrder()
    }

    private fun confirmOrder() {
        // Without accepted terms the click does nothing and no dialog appears.
        if (viewModel.termsAccepted) {
            // Ask for confirmation
            viewModel.alertHandler = AlertDialog.confirmationDialog(
                title = getStringResource(context, StringIds.order_confirm_title),
                text = getStringResource(context, StringIds.order_confirm_message),
                confirmButtonText = getStringResource(context, StringIds.order_confirm_button),
                onConfirmClicked = ::submitAfterConfirm
            )
        }
    }

    private fun submitAfterConfirm(alertDialog: AlertDialog) {
        sendOrder()
    }


    /**
     * Sets submitting before posting, which blocks back presses and start-time reloads until one
     * of the three callbacks clears it again.
     */
    private fun sendOrder() {
        activeRequest?.abort()

        viewModel.isSubmitting = true
        // memberCardNumber falls back to an empty string when no card is selected. items holds one
        // object per selected photo containing only its id, so two photos with ids a and b give
        // [{"id": a}, {"id": b}].
        activeRequest = JsonRequest3(
            path = "photoalbums/${photoAlbum.id}/photos/order",
            method = { post(it) },
            body = jsonObjectOf(
                "memberCardNumber" to (viewModel.selectedMemberCard?.id ?: ""),
                "termsAccepted" to viewModel.termsAccepted,
                "items" to selectedPhotos.map {jsonObjectOf(
                    "id" to it.id
                )}.toJsonArray()
            ),
            onSuccess = ::showOrderPlaced,
            failure = ::showRetryAlert,
            onErrorMessage = ::showErrorAlert
        )
    }

    /**
     * Only the OK button of this dialog posts OrderDismissedEvent and pops the screen.
     */
    private fun showOrderPlaced() {
        viewModel.isSubmitting = false
        viewModel.alertHandler = AlertDialog.okDialog(
            title = getStringResource(context, StringIds.order_placed_title),
            text = getStringResource(context, StringIds.order_placed_message),
            onOKClicked = ::closeAfterOrderPlaced
        )
    }

    private fun closeAfterOrderPlaced(alertDialog: AlertDialog) {
        EventBus2.post(OrderDismissedEvent())

        parentContainer?.pop()
    }

    /**
     * Handler for the request's failure callback; the message and code are ignored, and retry
     * re-sends the order using the card and terms current at that moment.
     */
    private fun showRetryAlert(displayMessage: String?, errorCode: Int?) {
        viewModel.isSubmitting = false
        viewModel.alertHandler = AlertDialog.retryCancelDialog(
            title = getStringResource(context, StringIds.order_failed_title),
            text = getStringResource(context, StringIds.order_failed_message),
            onRetryClicked = ::resubmitOrder
        )
    }

    private fun resubmitOrder(alertDialog: AlertDialog) {
        sendOrder()
    }

    /**
     * Handler for onErrorMessage: shows the given message, or empty text when it is null, with
     * only an OK button and no retry.
     */
    private fun showErrorAlert(errorMessage: String?, errorCode: Int?) {
        viewModel.isSubmitting = false
        viewModel.alertHandler = AlertDialog.okDialog(
            title = getStringResource(context, StringIds.order_failed_title),
            text = errorMessage ?: ""
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Aborts the last tracked request, whether a load or an order, when the screen is
        // destroyed.
        activeRequest?.abort()
    }
}
