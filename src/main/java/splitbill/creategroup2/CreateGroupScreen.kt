package splitbill.creategroup2

import app.core.AlertDialog
import app.core.EventBus
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import splitbill.GroupCreatedEvent
import splitbill.SplitBillScreen
import splitbill.creategroup.CreateGroupParameters
import app.core.EventBus2

/**
 * Screen of the Create Group flow.
 * Shows a list of users that the user can select to invite to the group, and submits all set data.
 */
class CreateGroupScreen(
    private val groupParameters: CreateGroupParameters
): DeferredActionScreen() {

    /**
     * The screen is the lifecycle owner. setUp, pause and tearDown are called from this screen's
     * own callbacks.
     */
    private val userPicker: UserPickerViewModel = UserPickerViewModel(this)
    /**
     * Holds the latest create request so it can be cancelled on resubmit or when the screen is
     * destroyed.
     */
    private var pendingRequest: NetworkRequest? = null

    override fun createView(): SplitBillCreateGroupMembersScreenView {
        return overlay
    }

    /**
     * Built on first access rather than during construction, because building it reads context.
     */
    private val overlay: SplitBillCreateGroupMembersScreenView by lazy { createOverlay() }

    init {
        visibility = Visibility.GONE
    }

    override fun onCreate() {
        super.onCreate()

        userPicker.startObserving()
        overlay.onBackButtonClicked = {
            onBackClicked()
        }
        overlay.onSubmitButtonClicked = {
            showDiscardDialog()
        }
    }

    override fun onResume() {
        super.onResume()

        // Both onResume and onShow call this, but refreshIfAllowed reloads only when
        // needsRefresh() allows it.
        refreshUserPicker()
    }

    override fun onShow() {
        super.onShow()

        refreshUserPicker()
    }

    override fun onPause() {
        super.onPause()

        userPicker.dismissDialog()
    }

    override fun onDestroy() {
        super.onDestroy()

        userPicker.cancelRequest()
        pendingRequest?.cancel()
    }

    private fun onBackClicked() {
        parentContainer?.pop()
    }

    /**
     * Shows a confirmation dialog, asking the user to confirm group creation.
     */
    private fun showDiscardDialog() {
        overlay.alertHandler = (AlertDialog.confirmationDialog(
            getStringResource(context, StringIds.confirmCreateGroupTitle),
            getStringResource(context, StringIds.confirmCreateGroupMessage),
            getStringResource(context, StringIds.confirmCreateGroupButton),
            onConfirmClicked = { submitGroup() }
        ))
    }

    /**
     * Submits a network request to create the group.
     */
    private fun submitGroup() {
        // Cancels an earlier submission so only the newest request's callbacks are expected.
        pendingRequest?.cancel()
        // Every callback below turns the loading state off before showing its dialog.
        overlay.loadingInOverlay = true
        // The user ids are taken now, so toggling users after submitting does not change this
        // request.
        val request = CreateGroupRequest(
            groupParameters, userPicker.selectedUsers,
            { onGroupCreated()},
            { onGroupCreateFailed() },
            { showErrorAlert(it) })

        pendingRequest = request
    }

    /**
     * Called when the group was created successfully.
     */
    private fun onGroupCreated() {
        overlay.loadingInOverlay = false

        // Dispatched before the dialog, so listeners can react without waiting for the user to
        // dismiss it.
        EventBus2.post(GroupCreatedEvent())

        overlay.alertHandler = (AlertDialog.okDialog(
            getStringResource(context, StringIds.groupCreatedTitle),
            getStringResource(context, StringIds.groupCreatedMessage)
        ) { navigateToGroups(it) })
    }

    private fun showErrorAlert(errorMessage: String) {
        overlay.loadingInOverlay = false
        overlay.alertHandler = (AlertDialog.okDialog(
            getStringResource(context, StringIds.errorTitle),
            errorMessage
        ))
    }

    /**
     * Called when the user dismisses the Group Creation Success alert dialog.
     * Navigates the user to the Groups list.
     */
    private fun navigateToGroups(dialog: AlertDialog) {
        // Pops back to the SplitBillScreen, removing the earlier create-flow screens.
        parentContainer?.popUntilType(SplitBillScreen::class.java)
    }

    /**
     * Called when the Group Creation request failed without an error message.
     * Asks the user to retry submitting the request.
     */
    private fun onGroupCreateFailed() {
        overlay.loadingInOverlay = false

        // Retry resends the same group parameters with whatever selection exists at that moment.
        overlay.alertHandler = (AlertDialog.retryCancelDialog {
            submitGroup()
        })
    }

    private fun refreshUserPicker() {
        userPicker.refreshIfAllowed()
    }

    private fun createOverlay(): SplitBillCreateGroupMembersScreenView {
        return SplitBillCreateGroupMembersScreenView(context, this, userPicker)
    }
}
