package app.almanac

import android.content.Intent
import androidx.lifecycle.coroutineScope
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus2
import fendelio.OpenDetailsEvent
import editor.AlmanakItemChangeRequestsViewModel
import ixvario.edit.item.IxvarioItemViewModel
import app.data.request.IxvarioItemEditRequest
import events.IxvarioItemMemberRemoved
import events.IxvarioItemMemberUpdated
import events.IxvarioItemMembersChanged
import app.data.request.IxvarioItemUserChangeRequestHolder
import item.AlmanakItemScreenWithHostScreen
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
import app.util.getStringResource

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
     * Created on first access, so activity is read then and not at construction.
     */
    private val editViewModel: IxvarioItemViewModel by lazy {
        IxvarioItemViewModel(activity, ixvarioItem)
    }
    private val changeRequestsViewModel: AlmanakItemChangeRequestsViewModel by lazy {
        AlmanakItemChangeRequestsViewModel(ixvarioItem)
    }
    private val ixvarioItemView: IxvarioItemView by lazy {
        IxvarioItemView(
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

    private fun refreshDependentState() {
        editViewModel.markStaleIfOld()
        changeRequestsViewModel.refresh()
        // Re-runs the handler of the current page, so the visible page reloads its own data.
        ixvarioItemView.onPageChanged.invoke(ixvarioItemView.currentPage)
    }

    override fun invokeInsetsListener() {
        super.invokeInsetsListener()
        // Keep the member list in sync with member edits made elsewhere.
        lifecycle.coroutineScope.launch {
            // collectLatest cancels the handling of the previous event when a new one arrives; the
            // ensureActive check stops a cancelled block before it touches state.
            EventBus2.events.filterIsInstance<IxvarioItemEditRequest>().collectLatest { request ->
                currentCoroutineContext().ensureActive()
                when (request) {
                    is IxvarioItemMembersChanged -> {
                        editViewModel.setNeedsRefresh(true)
                        // The refresh flag is set even when the view is detached, so a later
                        // refreshDependentState call can pick the change up instead of refreshing
                        // off screen.
                        if (ixvarioItemView.isAttachedToWindow) {
                            refreshDependentState()
                        }
                    }
                    is IxvarioItemMemberUpdated -> {
                        // Replaces in place and keeps list order; if no member has that id, the
                        // list is unchanged and nothing is added.
                        editViewModel.members.replaceAll {
                            if (it.id == request.member.id) request.member else it
                        }
                    }
                    is IxvarioItemMemberRemoved -> {
                        // Removes every member with that id; a no-op when none matches.
                        editViewModel.members.removeIf { it.id == request.member.id }
                    }
                }
            }
        }
        // Refresh when a pending change request for this item comes in.
        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<IxvarioItemUserChangeRequestHolder>().collectLatest { holder ->
                currentCoroutineContext().ensureActive()
                val request = holder.ixvarioItemUserChangeRequest
                // Requests that are not pending, or that belong to another item, are ignored.
                if (request.isPending && request.item.id == ixvarioItem.id) {
                    editViewModel.setNeedsRefresh(true)
                    if (ixvarioItemView.isAttachedToWindow) {
                        refreshDependentState()
                    }
                }
            }
        }
        ixvarioItemView.onBackButtonClicked = {
            container?.pop()
        }
        // Page indices other than the two tabs do nothing.
        ixvarioItemView.onPageChanged = { page ->
            if (page == ixvarioItemView.editPageTabIndex) {
                editViewModel.requestMembers()
            } else if (page == ixvarioItemView.changeRequestsTabIndex) {
                changeRequestsViewModel.onChangesTabSelected()
            }
        }
        editViewModel.setOnInfoClicked {
            editViewModel.showDialog(AlertDialog().apply {
                setTitle(getStringResource(context, StringIds.ixvarioInfoTitle))
                // Use the configured text, or the default one when it is empty.
                val message = AppConfig.currentUserSettings.managerConfig.ixvarioItemGroupAdminInfoText.takeIf { it.isNotEmpty() }
                setMessage(message ?: getStringResource(context, StringIds.ixvarioInfoMessage))
                positiveButton(getStringResource(context, StringIds.ok))
            })
        }
        editViewModel.setOnDetailsClicked {
            container?.push(OpenDetailsEvent(ixvarioItem))
        }
        editViewModel.setOnMemberClicked { member ->
            container?.push(OpenOptionsEvent(ixvarioItem, member))
        }
        editViewModel.setOnCloseClicked {
            container?.pop()
        }
        changeRequestsViewModel.setOnUserClicked { userSummary ->
            container?.push(UserProfileScreen(userSummary))
        }
        changeRequestsViewModel.setOnItemClicked { item ->
            container?.push(AlmanakItemScreenWithHostScreen(item))
        }
        changeRequestsViewModel.loadChanges()
    }

    override fun restoreInsets() {
        super.restoreInsets()
        refreshDependentState()
    }

    /**
     * This screen owns both view models and clears them itself when destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        editViewModel.onCleared()
        changeRequestsViewModel.onCleared()
    }

    override fun dispatchPause() {
        super.dispatchPause()
        refreshDependentState()
    }

    override fun createView(): IxvarioItemView {
        return ixvarioItemView
    }

    override fun onBackPressed(): Boolean {
        // A pending permission prompt consumes the back press: it is cleared and the screen stays
        // open.
        if (editViewModel.getNeedsPermissionPrompt()) {
            editViewModel.setNeedsPermissionPrompt(false)
            return true
        }
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        editViewModel.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Closes any open alert and cancels the change-requests request in flight.
     */
    override fun onPause() {
        super.onPause()
        editViewModel.dismissAlert()
        changeRequestsViewModel.cancelRequest()
    }
}
