/*
 * Shows a split-bill group invitation and lets the user accept or reject it. On install, the
 * screen wires the view's callbacks and loads the group by id. An already active group opens the
 * group detail screen instead; otherwise the view shows the invitation. Accepting or rejecting
 * first asks for confirmation, then sends a PATCH with the chosen member card, the terms flag and
 * the action. One field, pendingRequest, holds the single outstanding load or response request,
 * and each new request and onDestroy cancel it.
 */
package splitbill.invitation

import app.main.StringIds
import app.member.UserProfileScreen
import app.core.AlertDialog
import app.core.EventBus2
import app.picker.RequestSelectionScreen
import app.splitbill.group.SplitBillGroupDetailScreen
import app.util.getStringResource
import app.util.jsonObjectOf
import app.ui.compose.ZMButtonDefaults
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.JsonRequest3
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.base.DeferredActionScreen.Visibility
import nl.fentevex.base.screens.textpage.TextPageScreen
import org.json.JSONObject
import splitbill.GroupCreatedEvent
import splitbill.SplitBillGroup
import splitbill.SplitBillGroup.SplitBillGroupStatus
import splitbill.SplitBillGroupMember
import wallet.CardItem

class SplitBillInvitationScreen: DeferredActionScreen {

    private val splitBillGroupId: String
    /**
     * Set only by the constructor that takes a whole group, and used once at install to fill the
     * view before the fresh load arrives.
     */
    private var splitBillGroup: SplitBillGroup? = null
    /**
     * Shared by the load and the response requests, so starting either one cancels whichever
     * request is still in flight.
     */
    private var pendingRequest: NetworkRequest? = null

    /**
     * Created on first access, and the createView() override returns this same instance, so
     * callbacks set in installInsetsListener reach the view that is shown.
     */
    private val viewDelegate: SplitBillInvitationScreenView by lazy { createView(this) }
    override val view: SplitBillInvitationScreenView
        get() = viewDelegate

    // Initialization
    init {
        // Runs before either constructor body, so the screen starts with visibility GONE whichever
        // constructor is used.
        visibility = Visibility.GONE
    }

    constructor(splitBillGroupId: String) {
        this.splitBillGroupId = splitBillGroupId
    }

    constructor(splitBillGroup: SplitBillGroup) {
        this.splitBillGroupId = splitBillGroup.id
        this.splitBillGroup = splitBillGroup
    }

    // Events
    private fun openTerms() {
        parentContainer?.push(TextPageScreen.createTermsAndConditions())
    }

    private fun openMemberCardPicker() {
        // The picker loads the user's registration cards, marks the currently selected card, and
        // hands the chosen item back as an untyped value, hence the cast to CardItem? in
        // onSelected.
        parentContainer?.push(
            RequestSelectionScreen(
                getStringResource(context, StringIds.memberCardPickerTitle),
                requestUrlPath = "users/me/registrationCards",
                parseItemFunction = ::parseMemberCard,
                selectedItem = view.selectedMemberCard,
                onSelected = { selectMemberCard(it as CardItem?) },
            )
        )
    }

    /**
     * Used by the picker to turn each JSON item from the card list into a CardItem.
     */
    private fun parseMemberCard(it: JSONObject): CardItem = CardItem(it)

    private fun selectMemberCard(card: CardItem?) {
        view.selectedMemberCard = card
    }

    private fun openUserProfile(member: SplitBillGroupMember) {
        parentContainer?.push(
            UserProfileScreen(
                member.id
            )
        )
    }

    // Helpers
    private fun createView(screen: SplitBillInvitationScreen): SplitBillInvitationScreenView =
        SplitBillInvitationScreenView(
            context,
            screen
        )

    /**
     * Reached from both confirmation dialogs and from the retry dialog, and it always rebuilds the
     * body from the view's current card and terms state.
     */
    private fun sendResponse(accepted: Boolean) {
        // Cancel any old pending request
        pendingRequest?.cancel()

        // Show loading in overlay
        view.loadingInOverlay = true

        // Create request
        pendingRequest = JsonRequest3(
            body = jsonObjectOf(
                "cardNumber" to view.selectedMemberCard?.id,
                "termsAccepted" to view.termsAccepted,
                "action" to if (accepted) "accepted" else "rejected"
            ),
            path = "splitBill/groups/${view.group?.id}",
            method = { patch(it) },
            onSuccess = { onResponseComplete(accepted) },
            failure = { s, i -> onResponseError(accepted, s, i) },
            onErrorMessage = { s, i -> showResponseError(s, i) },
        )
    }

    /**
     * The group event is posted for a rejection as well as an acceptance. Accept then opens the
     * detail screen by id, and reject pops this screen.
     */
    private fun onResponseComplete(accepted: Boolean) {
        // Hide loading overlay
        view.loadingInOverlay = false

        // Send group created event
        EventBus2.post(GroupCreatedEvent())

        // Accepted => Open detail screen for accepted group
        if (accepted) {
            parentContainer?.push(SplitBillGroupDetailScreen(splitBillGroupId))
        } else {
            // Rejected => Close screen on reject
            parentContainer?.pop()
        }
    }

    /**
     * Retrying repeats the same accept or reject choice, because the flag is captured in the retry
     * callback.
     */
    private fun onResponseError(accepted: Boolean, s: String?, integer: Int?) {
        // Hide loading overlay
        view.loadingInOverlay = false

        // Show error dialog
        view.alertHandler = AlertDialog.retryCancelDialog(
            onRetryClicked = { retryResponse(accepted, it) }
        )
    }

    private fun retryResponse(accepted: Boolean, it: AlertDialog) {
        // Retry response
        sendResponse(accepted)
    }

    /**
     * A null message is shown as empty text under the generic error title.
     */
    private fun showResponseError(s: String?, integer: Int?) {
        // Hide loading overlay
        view.loadingInOverlay = false

        // Show error dialog
        view.alertHandler = AlertDialog.okDialog(
            title = getStringResource(context, StringIds.genericErrorTitle),
            text = s.orEmpty(),
        )
    }

    /**
     * Nothing is sent until the user confirms. Accept uses the approve button colors, and reject
     * below uses the destructive ones.
     */
    private fun onAcceptButtonClicked() {
        view.alertHandler = AlertDialog.confirmationDialog(
            title = getStringResource(context, StringIds.acceptInvitationTitle),
            text = getStringResource(context, StringIds.acceptInvitationMessage),
            onConfirmClicked = { confirmAccept(it) },
            confirmButtonColors = { ZMButtonDefaults.approveButtonColors() },
            confirmButtonText = getStringResource(context, StringIds.acceptInvitationConfirm),
        )
    }

    private fun onRejectButtonClicked() {
        view.alertHandler = AlertDialog.confirmationDialog(
            title = getStringResource(context, StringIds.rejectInvitationTitle),
            text = getStringResource(context, StringIds.rejectInvitationMessage),
            onConfirmClicked = { confirmReject(it) },
            confirmButtonColors = { ZMButtonDefaults.destructiveButtonColors() },
            confirmButtonText = getStringResource(context, StringIds.rejectInvitationConfirm),
        )
    }

    /**
     * Called on install, on pull to refresh and from the load retry dialog; it always fetches by
     * the id given at construction.
     */
    private fun getItem() {
        // Cancel any old request
        pendingRequest?.cancel()

        // Set refreshing indicator
        view.refreshing = true

        // Create request for split bill invitation
        pendingRequest = ItemListRequest(
            url = "splitBill/groups/$splitBillGroupId",
            parser = SplitBillGroup.SplitBillGroupParser::parse,
            onSuccess = ::onGroupLoaded,
            onError = ::onLoadError,
        )
    }

    /**
     * A 404 means the group is gone, so the only option pops the screen. Any other error offers a
     * retry of the load.
     */
    private fun onLoadError(s: String, integer: Int?) {
        // Hide refreshing indicator
        view.refreshing = false

        // Create load dialog
        view.alertHandler = if (integer == 404) {
            // Create error dialog
            AlertDialog.okDialog(
                title = getStringResource(context, StringIds.groupNotFoundTitle),
                text = getStringResource(context, StringIds.groupNotFoundMessage),
                onOKClicked = ::navigateBackOnError,
            )
        } else {
            // Create confirm dialog
            AlertDialog.retryCancelDialog(
                onRetryClicked = ::retryLoad,
            )
        }
    }

    private fun navigateBackOnError(it: AlertDialog) {
        // Navigate back
        parentContainer?.pop()
    }

    private fun retryLoad(it: AlertDialog) {
        // Retry loading
        getItem()
    }

    /**
     * An Active group has already been accepted, so the detail screen is pushed on top of this
     * one. Otherwise the view gets the group and shows its detail pane.
     */
    private fun onGroupLoaded(groupDetails: SplitBillGroup) {
        // Hide refreshing indicator
        view.refreshing = false

        // When group is accepted => Push group detail screen instead
        if (groupDetails.status == SplitBillGroupStatus.Active) {
            parentContainer?.push(SplitBillGroupDetailScreen(groupDetails))
        } else {
            // Assign group and show detail pane
            view.group = groupDetails
            view.groupDetailLoaded = true
        }
    }

    private fun confirmAccept(it: AlertDialog) {
        // Send response
        sendResponse(true)
    }

    private fun confirmReject(it: AlertDialog) {
        // Send response
        sendResponse(false)
    }

    private fun goBack() {
        parentContainer?.pop()
    }

    // Life cycle
    override fun installInsetsListener() {
        super.installInsetsListener()

        // All view callbacks must be set before getItem runs, since the load's result and its
        // dialogs act through them.
        view.apply {
            onBackButtonClicked = { goBack() }
            onRefreshPulled = { getItem() }
            onTermsLinkClicked = { openTerms() }
            onMemberCardPickerClicked = { openMemberCardPicker() }
            onUserClicked = { openUserProfile(it) }
            onAcceptButtonClicked = this@SplitBillInvitationScreen::onAcceptButtonClicked
            onRejectButtonClicked = this@SplitBillInvitationScreen::onRejectButtonClicked

            // Null when the screen was built from an id alone, in which case the view stays empty
            // until the load completes.
            group = splitBillGroup
        }

        // Every install triggers a fresh load, even when a group object was passed in.
        getItem()
    }

    override fun createView(): SplitBillInvitationScreenView = view

    override fun onDestroy() {
        super.onDestroy()

        // Cancels any request still in flight when the screen is destroyed.
        pendingRequest?.cancel()
    }
}
