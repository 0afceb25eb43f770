package app.splitbill.group

import app.core.AlertDialog
import app.core.EventBus2
import app.main.StringIds
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.ui.compose.ZMButtonDefaults
import app.util.getStringResource
import app.util.jsonObjectOf
import okhttp3.Request as RequestBuilder
import nl.fentevex.base.networking.RequestResponse
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.SendRequestWithoutResponse
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import splitbill.SplitBillGroup
import splitbill.SplitBillGroupLeft

class SplitBillGroupDetailScreen(
        splitBillGroupId: String,
) : BaseScreen() {

    private val groupModel: GroupDetailViewModel by lazy { GroupDetailViewModel(this, splitBillGroupId) }
    private val balanceModel: InformationPageModel by lazy { InformationPageModel(groupModel) }
    private var requestLeaveGroup: NetworkRequest? = null

    override val view: GroupDetailScreenView by lazy { GroupDetailScreenView(context, this) }
    private val tabs: List<BaseScreen2> by lazy { listOf(groupModel, balanceModel) }

    // The first resume follows creation and needs no refresh of the tabs.
    private var skipResume = true

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    /**
     * Seeds groupModel with the already known group, since the primary constructor only receives
     * its id.
     */
    constructor(splitBillGroup: SplitBillGroup) : this(splitBillGroup.id) {
        this.groupModel.setGroup(splitBillGroup)
    }

    override fun getTabs(): List<BaseScreen2>? {
        return tabs
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        view.onBackButtonClicked = ::onBackPressed
        view.onTermsLinkClicked = ::onTermsClicked
        view.onLeaveGroupClicked = ::onLeaveGroupClicked
    }

    override fun onResume() {
        super.onResume()

        // The first resume follows creation, so tabs are only re-entered on later resumes.
        if (skipResume) {
            skipResume = false
            return
        }

        releaseTabs()
    }

    /**
     * Tabs are also re-entered on stop, so both leaving and returning refresh them.
     */
    override fun onStop() {
        super.onStop()
        releaseTabs()
    }

    override fun onDestroy() {
        super.onDestroy()
        requestLeaveGroup?.cancel()
    }

    /**
     * Sends the "left" action for this group. Any request still pending is cancelled first so only
     * one runs.
     */
    private fun loadGroup() {
        view.loadingOverlay = true
        requestLeaveGroup?.cancel()

        val body = jsonObjectOf("action" to "left")
        requestLeaveGroup = SendRequestWithoutResponse(
                path = "splitBill/groups/${groupModel.groupId}",
                body = body,
                requestExecutor = ::sendRequest,
                onSuccess = ::onLoadSuccess,
                onErrorMessage = ::onLoadError,
        )
    }

    /**
     * On success this screen is popped, and SplitBillGroupLeft is posted so other listeners can
     * react.
     */
    private fun onLoadSuccess() {
        view.loadingOverlay = false
        parentContainer?.pop()

        EventBus2.post(SplitBillGroupLeft())
    }

    private fun onLoadError(error: String, code: Int?) {
        view.loadingOverlay = false
        // A failed leave clears the overlay and shows a dialog whose action retries the same
        // request.
        groupModel.setDialog(AlertDialog.retryCancelDialog { loadGroup() })
    }

    /**
     * The leave call needs no parsed result, so the response is ignored.
     */
    private fun sendRequest(request: RequestBuilder, context: RequestResponse): RequestBuilder {
        return request.ignoreResponse(context)
    }

    private fun onBackPressed() {
        parentContainer?.pop()
    }

    private fun onTermsClicked() {
        parentContainer?.push(TextPageScreen.forTerms())
    }

    private fun onLeaveGroupClicked() {
        // Leaving only happens after the user confirms this destructive-styled dialog.
        val dialog = AlertDialog.confirmationDialog(
                title = getStringResource(context, StringIds.LEAVE_GROUP_TITLE),
                text = getStringResource(context, StringIds.LEAVE_GROUP_MESSAGE),
                confirmButtonText = getStringResource(context, StringIds.LEAVE_GROUP_CONFIRM),
                confirmButtonColors = { ZMButtonDefaults.destructiveButtonColors() },
                onConfirmClicked = ::reloadAfterLeave,
        )
        groupModel.setDialog(dialog)
    }

    private fun reloadAfterLeave(dialog: AlertDialog) {
        loadGroup()
    }

    /**
     * Calls onEnter on every tab, not only the visible one, and then reports the current page as
     * shown.
     */
    private fun releaseTabs() {
        for (tab: BaseScreen2 in view.tabs) {
            tab.onEnter()
        }
        view.notifyCurrentPageShown()
    }
}
