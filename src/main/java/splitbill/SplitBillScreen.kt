/*
 * Shows the user's split-bill groups as a paged list fetched from the "splitBill/groups" endpoint
 * and sends the loaded pages or failures back into the shared list model. The model and the view
 * are created lazily and shared by every callback. Groups load once when setup runs, again when a
 * group-created or group-updated event arrives, and on resume or pause if the model asks for a
 * refresh. Taps push the matching detail, invitation, create or terms screen onto the parent
 * container.
 */
package splitbill

import androidx.lifecycle.coroutineScope
import app.core.AlertDialog
import app.core.EventBus2
import app.main.StringIds
import util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import app.splitbill.group.SplitBillGroupDetailScreen
import splitbill.creategroup.CreateGroupScreen
import splitbill.invitation.SplitBillInvitationScreen

class SplitBillScreen : DeferredActionScreen() {

    private val viewModel : SplitBillGroupsList by lazy { SplitBillGroupsList() }
    /**
     * The view is given the same model instance, so the list it shows and the state the callbacks
     * check are one object.
     */
    private val groupsView : SplitBillScreenView by lazy { SplitBillScreenView(context, this, viewModel) }

    init {
        visibility = Visibility.GONE
    }

    private fun loadGroups(reload : Boolean) {
        viewModel.resetPaging(!reload)
        // Both callbacks capture the same reload flag, so a page or a failure is handled in the
        // same mode as the request that caused it.
        viewModel.request = PagedListRequest2(-1,0,null,"splitBill/groups",null, SplitBillGroup.SplitBillGroupParser::parse, true, { processed, items -> updateGroupItems(reload, processed, items) }, { modId, code -> showRetryDialog(reload, modId, code) })
    }

    private fun reloadOnResume() {
        if (viewModel.needsRefresh) loadGroups(true)
    }

    /**
     * A load starts only while the view is attached; otherwise the model's forceRefresh flag is
     * set instead.
     */
    private fun refreshWhenAttached() {
        if (groupsView.isAttachedToWindow) {
            loadGroups(true)
        } else {
            viewModel.forceRefresh = true
        }
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        groupsView.onBackButtonClicked = ::navigateBack
        groupsView.onTermsAndConditionsButtonClicked = ::showTermsPage

        groupsView.onItemClicked = ::openGroup
        groupsView.onAddGroupButtonClicked = ::onAddGroupClicked

        // A refresh asked for by the model always restarts from a full reload.
        viewModel.onRefresh = ::reloadGroups

        loadGroups(true)

        // Refresh the groups whenever one of these events is posted
        lifecycle.coroutineScope.launch {
            // collectLatest cancels the previous handler when a newer event arrives, and
            // ensureActive skips the refresh if this handler was already cancelled.
            EventBus2.events.filterIsInstance<GroupCreatedEvent>().collectLatest {
                currentCoroutineContext().ensureActive()
                refreshWhenAttached()
            }
        }
        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<GroupUpdatedEvent>().collectLatest {
                currentCoroutineContext().ensureActive()
                refreshWhenAttached()
            }
        }
    }

    /**
     * Both resume points reload only when the model's needsRefresh flag is set.
     */
    override fun restoreInsets() {
        super.restoreInsets()
        reloadOnResume()
    }

    override fun dispatchPause() {
        super.dispatchPause()
        reloadOnResume()
    }

    override fun createView(): SplitBillScreenView = groupsView

    // region Callbacks
    private fun onAddGroupClicked() {
        // While the list loads, it cannot show whether an active group exists, so
        // adding is blocked.
        if (viewModel.isLoadingItems) return

        // Only an Active group blocks creating a new one; Invited groups do not.
        if (viewModel.items.filterIsInstance<SplitBillGroup>().any { it.status == SplitBillGroup.SplitBillGroupStatus.Active }) {
            // Already a group
            groupsView.alertHandler = AlertDialog.okDialog(getStringResource(context,StringIds.activeGroupExistsTitle),getStringResource(context,StringIds.activeGroupExistsMessage))
            return
        }

        parentContainer?.push(CreateGroupScreen())
    }

    private fun openGroup(items : SplitBillGroup) {
        // The when covers both statuses; if parentContainer is null, no screen is pushed.
        parentContainer?.push(when(items.status) {
            SplitBillGroup.SplitBillGroupStatus.Active -> SplitBillGroupDetailScreen(items)
            SplitBillGroup.SplitBillGroupStatus.Invited -> SplitBillInvitationScreen(items)
        })

    }

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun showTermsPage() {
        parentContainer?.push(TextPageScreen.createTermsAndConditions())
    }

    private fun showRetryDialog(reload : Boolean, userMessage : String, statusCode : Int?) {
        // The retry action reruns the load with the same reload flag.
        viewModel.onAfterRequestFailure(!reload, context) {
            retryLoadGroups(reload)
        }
    }

    private fun retryLoadGroups(reload : Boolean) {
        loadGroups(reload)
    }

    private fun reloadGroups() {
        loadGroups(true)
    }

    private fun updateGroupItems(reload : Boolean, processed: Int, items: List<SplitBillGroup>) {
        viewModel.onItemsLoaded(!reload, processed, items)
    }
    // endregion
}
