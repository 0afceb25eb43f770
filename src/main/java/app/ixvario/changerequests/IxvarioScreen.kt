/*
 * Hosts the change request list as a screen, creating the view model and its view lazily and
 * wiring them into the screen lifecycle. installInsetsListener connects back navigation and the
 * member and item handlers, which push profile or detail screens onto parentContainer, then starts
 * the event subscription. restoreInsets triggers the one-time load, onPause clears the alert
 * handler and dismisses the dialog, and onDestroy cancels the list's work.
 */
package app.ixvario.changerequests

import ixvario.screen.IxvarioItem
import app.ixvario.detail.ItemDetailScreen
import app.ixvario.model.Member
import app.member.UserProfileScreen
import nl.fentevex.base.screens.base.DeferredActionScreen

class IxvarioScreen : DeferredActionScreen() {

    private val itemList by lazy(::createItemList)
    /**
     * Building the view reads itemList, so the view model exists before its view.
     */
    private val viewHolder by lazy(::buildViewHolder)

    private fun buildViewHolder(): IxvarioItemUserChangeRequestsScreenView =
        IxvarioItemUserChangeRequestsScreenView(
            context = context,
            lifecycleOwner = this,
            viewModel = itemList
        )

    private fun createItemList(): IxvarioItemList = IxvarioItemList()

    /**
     * With no parentContainer the push is skipped.
     */
    private fun onUserSummaryChanged(userSummary: Member) {
        parentContainer?.push(UserProfileScreen(userSummary))
    }

    private fun onIxvarioItemChanged(ixvarioItem: IxvarioItem) {
        parentContainer?.push(ItemDetailScreen(ixvarioItem))
    }

    private fun popCurrentScreen() {
        parentContainer?.pop()
    }

    override fun createView(): IxvarioItemUserChangeRequestsScreenView = viewHolder

    override fun installInsetsListener() {
        super.installInsetsListener()
        viewHolder.onBackButtonClicked = ::popCurrentScreen
        itemList.userSummaryHandler = ::onUserSummaryChanged
        itemList.ixvarioItemHandler = ::onIxvarioItemChanged
        itemList.startObserving()
    }

    /**
     * scheduleInitialLoad runs before loadOnceIfNeeded, which loads only while needsInitialLoad is
     * set.
     */
    override fun restoreInsets() {
        super.restoreInsets()
        itemList.scheduleInitialLoad()
        itemList.loadOnceIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        viewHolder.alertHandler = null
        itemList.dismissDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        itemList.cancelRequest()
    }
}
