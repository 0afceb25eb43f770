/*
 * Builds one lazily created edit view and two view models for a single item, then links their
 * callbacks to navigation on the parent container when installInsetsListener runs. Two coroutines
 * on the lifecycle scope collect bus events. Member edit commands either flag a refresh or change
 * the member list in place, and open change requests for the same item id flag a refresh.
 * refreshDependentState is the shared refresh step, called from restoreInsets, dispatchPause and
 * attached-view event handling. It re-fires the view's page callback, which loads page data only
 * after installInsetsListener has assigned it.
 */
package app.almanac

import android.content.Intent
import androidx.lifecycle.coroutineScope
import app.core.AlertDialog
import core.AppConfig
import app.core.EventBus2
import fendelio.OpenDetailsEvent
import ixvario.edit.item.ChangeRequestsLoader
import ixvario.edit.item.IxvarioItemViewModel
import app.data.request.IxvarioItemEditRequest
import app.data.request.IxvarioItemUserEditCommandE
import app.data.request.IxvarioItemUserEditCommandD
import app.data.request.IxvarioItemUserEditCommandC
import app.data.request.IxvarioItemUserChangeRequestHolder
import app.ixvario.detail.ItemDetailScreen
import app.ixvario.model.IxvarioItemChangeRequest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import ixvario.screen.IxvarioItem
import nl.fentevex.base.screens.base.DeferredActionScreen
import userdetail.OpenOptionsEvent
import app.member.UserProfileScreen
import app.main.StringIds
import util.getStringResource

/**
 * The ixvario editor screen, with an edit page and a change-requests page.
 *
 * The screen listens on the [EventBus] and refreshes its state when the members
 * of the item or its change requests are changed elsewhere.
 */
class AlmanacScreen(
    private val ixvarioItem: IxvarioItem,
    private val isPublic: Boolean = false
) : DeferredActionScreen() {

    /**
     * Built on first access. The view, the event handlers and the callbacks below all use this one
     * instance, so they act on the same member list.
     */
    private val editViewModel: IxvarioItemViewModel by lazy {
        IxvarioItemViewModel(activity, ixvarioItem)
    }
    private val changeRequestsViewModel: ChangeRequestsLoader by lazy {
        ChangeRequestsLoader(ixvarioItem)
    }
    /**
     * createView returns this same instance, so the handlers assigned in installInsetsListener
     * apply to the view that is actually shown.
     */
    private val ixvarioItemView: IxvarioItemEditScreenView by lazy {
        IxvarioItemEditScreenView(
            context,
            this,
            editViewModel,
            changeRequestsViewModel,
            isPublic
        )
    }

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    /**
     * Invoking onPageChanged with the current page runs that page's handler. It calls loadIfNeeded
     * on the edit tab and reloadChanges on the change-requests tab, so the visible page gets fresh
     * data after the stale flag is set.
     */
    private fun refreshDependentState() {
        editViewModel.invalidateIfStale()
        changeRequestsViewModel.scheduleInitialLoad()
        ixvarioItemView.onPageChanged.invoke(ixvarioItemView.currentPage)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        // Keep the member list in sync with member edits made elsewhere.
        lifecycle.coroutineScope.launch {
            // collectLatest cancels the handling of an earlier event when a newer one arrives, and
            // ensureActive stops a superseded event before it touches any state.
            EventBus2.events.filterIsInstance<IxvarioItemEditRequest>().collectLatest { request ->
                currentCoroutineContext().ensureActive()
                when (request) {
                    is IxvarioItemUserEditCommandC -> {
                        // The flag is always set, but the immediate refresh runs only while the
                        // view is attached. Otherwise the flag waits for the next
                        // refreshDependentState call from restoreInsets or dispatchPause.
                        editViewModel.setNeedsRefresh(true)
                        if (ixvarioItemView.isAttachedToWindow) {
                            refreshDependentState()
                        }
                    }
                    is IxvarioItemUserEditCommandD -> {
                        // The edited user is swapped in by id, with no refresh. If no member has
                        // that id, the list is unchanged. If several members share it, all of them
                        // are replaced.
                        editViewModel.getMembers().replaceAll {
                            if (it.id == request.editUser.id) request.editUser else it
                        }
                    }
                    is IxvarioItemUserEditCommandE -> {
                        // Every member with that id is dropped, and no match leaves the list as it
                        // was.
                        editViewModel.getMembers().removeIf { it.id == request.editUser.id }
                    }
                }
            }
        }
        // Refresh when a pending change request for this item comes in.
        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<IxvarioItemUserChangeRequestHolder>().collectLatest { holder ->
                currentCoroutineContext().ensureActive()
                val request = holder.ixvarioItemUserChangeRequest
                // Requests for other items, or with any status other than Open, are ignored.
                if (request.status == IxvarioItemChangeRequest.ChangeStatus.Open && request.ixvarioItem.id == ixvarioItem.id) {
                    editViewModel.setNeedsRefresh(true)
                    if (ixvarioItemView.isAttachedToWindow) {
                        refreshDependentState()
                    }
                }
            }
        }
        ixvarioItemView.onBackButtonClicked = {
            parentContainer?.pop()
        }
        // Any page index other than the two tab indices triggers no load.
        ixvarioItemView.onPageChanged = { page ->
            if (page == ixvarioItemView.editPageTabIndex) {
                editViewModel.loadIfNeeded()
            } else if (page == ixvarioItemView.changeRequestsTabIndex) {
                changeRequestsViewModel.reloadChanges()
            }
        }
        editViewModel.onInfoClicked = {
            editViewModel.setAlert(AlertDialog().apply {
                setTitle(getStringResource(context, StringIds.ixvarioInfoTitle))
                // Use the configured text, or the default one when it is empty.
                val message = AppConfig.currentUserSettings.managerConfig.ixvarioItemGroupAdminInfoText.takeIf { it.isNotEmpty() }
                text = message ?: getStringResource(context, StringIds.ixvarioInfoMessage)
                setConfirmButton(getStringResource(context, StringIds.ok))
            })
        }
        editViewModel.onDetailsClicked = {
            parentContainer?.push(OpenDetailsEvent(ixvarioItem))
        }
        editViewModel.onMemberClicked = { member ->
            parentContainer?.push(OpenOptionsEvent(ixvarioItem, member))
        }
        editViewModel.onCloseClicked = {
            parentContainer?.pop()
        }
        changeRequestsViewModel.userSummaryHandler = { userSummary ->
            parentContainer?.push(UserProfileScreen(userSummary))
        }
        changeRequestsViewModel.ixvarioItemHandler = { item ->
            parentContainer?.push(ItemDetailScreen(item))
        }
        // Called after both handlers above are assigned.
        changeRequestsViewModel.startObserving()
    }

    override fun restoreInsets() {
        super.restoreInsets()
        refreshDependentState()
    }

    override fun onDestroy() {
        super.onDestroy()
        editViewModel.onCleared()
        changeRequestsViewModel.cancelRequest()
    }

    override fun dispatchPause() {
        super.dispatchPause()
        refreshDependentState()
    }

    override fun createView(): IxvarioItemEditScreenView {
        return ixvarioItemView
    }

    override fun onBackPressed(): Boolean {
        // While a permission prompt is pending, back clears the flag and consumes the press by
        // returning true. Only a press with no prompt pending reaches the base class.
        if (editViewModel.getNeedsPermissionPrompt()) {
            editViewModel.setNeedsPermissionPrompt(false)
            return true
        }
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        editViewModel.activityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // The change-request fetch is cancelled here and again in onDestroy, after the edit model
        // is cleared.
        editViewModel.dismissAlert()
        changeRequestsViewModel.cancelRequest()
    }
}
