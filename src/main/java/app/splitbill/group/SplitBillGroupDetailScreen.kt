/*
 * Shows one split-bill group as a two-tab screen, built from a group model and a balance model
 * that reads from it, and lets the user leave the group. Leaving asks for confirmation, then sends
 * a PATCH that marks the user as left. Success pops the screen and posts GroupUpdatedEvent, and
 * failure offers a retry that sends the same request again. requestLeaveGroup holds the single
 * in-flight request, so it can be cancelled before a resend or on destroy. On stop, and on every
 * resume after the first, each tab is entered again.
 */
package app.splitbill.group

import app.core.AlertDialog
import app.core.EventBus2
import app.main.StringIds
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.ui.compose.ZMButtonDefaults
import app.util.getStringResource
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.JsonRequest3
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import splitbill.SplitBillGroup
import splitbill.GroupUpdatedEvent

class SplitBillGroupDetailScreen(
        splitBillGroupId: String,
) : BaseScreen() {

    /**
     * Created lazily, on first use.
     */
    private val groupModel: GroupDetailViewModel by lazy { GroupDetailViewModel(this, splitBillGroupId) }
    private val balanceModel: InformationPageModel by lazy { InformationPageModel(groupModel) }
    private var requestLeaveGroup: NetworkRequest? = null

    override val screenView: SplitBillGroupDetailScreenView by lazy { SplitBillGroupDetailScreenView(context, this) }
    override val tabs: List<BaseScreen2> by lazy { listOf(groupModel, balanceModel) }

    // The first resume follows creation and needs no refresh of the tabs.
    private var skipResume = true

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    /**
     * Seeds the model with the given group, which also forces groupModel to be created here.
     */
    constructor(splitBillGroup: SplitBillGroup) : this(splitBillGroup.id) {
        this.groupModel.group = splitBillGroup
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Reading screenView here creates it lazily and connects its three callbacks to this
        // screen.
        screenView.onBackButtonClicked = ::onBackClicked
        screenView.onTermsLinkClicked = ::onTermsClicked
        screenView.onLeaveGroupClicked = ::onLeaveGroupClicked
    }

    override fun onResume() {
        super.onResume()

        if (skipResume) {
            skipResume = false
            return
        }

        releaseTabs()
    }

    override fun onStop() {
        super.onStop()
        releaseTabs()
    }

    override fun onDestroy() {
        super.onDestroy()
        requestLeaveGroup?.cancel()
    }

    private fun loadGroup() {
        screenView.loadingOverlay = true
        // Cancelling first keeps at most one leave request alive, so a retry cannot leave two
        // PATCH requests running.
        requestLeaveGroup?.cancel()

        // For a group id of 42, this sends {"action":"left"} as a PATCH to splitBill/groups/42.
        val body = jsonObjectOf("action" to "left")
        requestLeaveGroup = JsonRequest3(
                path = "splitBill/groups/${groupModel.getGroupId()}",
                body = body,
                method = { patch(it) },
                onSuccess = ::onLoadSuccess,
                failure = ::onLoadError,
        )
    }

    /**
     * On success this screen is popped, and GroupUpdatedEvent is posted so the groups list
     * reloads.
     */
    private fun onLoadSuccess() {
        screenView.loadingOverlay = false
        parentContainer?.pop()

        EventBus2.post(GroupUpdatedEvent())
    }

    private fun onLoadError(error: String?, code: Int?) {
        screenView.loadingOverlay = false
        // The error text and code are ignored. Every failure shows the same retry dialog, and
        // retrying calls loadGroup again.
        groupModel.dialog = AlertDialog.retryCancelDialog { loadGroup() }
    }

    private fun onBackClicked() {
        parentContainer?.pop()
    }

    private fun onTermsClicked() {
        parentContainer?.push(TextPageScreen.createTermsAndConditions())
    }

    private fun onLeaveGroupClicked() {
        val dialog = AlertDialog.confirmationDialog(
                title = getStringResource(context, StringIds.LEAVE_GROUP_TITLE),
                text = getStringResource(context, StringIds.LEAVE_GROUP_MESSAGE),
                confirmButtonText = getStringResource(context, StringIds.LEAVE_GROUP_CONFIRM),
                confirmButtonColors = { ZMButtonDefaults.destructiveButtonColors() },
                onConfirmClicked = ::reloadAfterLeave,
        )
        // The dialog is shown through groupModel. Confirming it calls reloadAfterLeave, which
        // ignores its dialog argument and sends the leave request.
        groupModel.dialog = dialog
    }

    private fun reloadAfterLeave(dialog: AlertDialog) {
        loadGroup()
    }

    private fun releaseTabs() {
        // Calling onEnter on every tab again lets each one refresh. The view is then told which
        // page is currently shown.
        for (tab: BaseScreen2 in screenView.tabs) {
            tab.onEnter()
        }
        screenView.notifyCurrentPageShown()
    }
}
