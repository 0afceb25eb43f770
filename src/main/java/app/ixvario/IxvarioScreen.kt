/*
 * Hosts a paged view whose tabs are backed by two models: a personal-groups controller for the
 * edit page and a change-sync model for the change-requests page. installInsetsListener connects
 * the view and model callbacks to private handlers and starts the first loads. restoreInsets and
 * dispatchPause then mark the data stale and re-run the current tab's handler. A pick from either
 * model pushes a new screen onto parentContainer, while back and dismiss pop this one.
 */
package app.ixvario

import ixvario.UserChangeSync
import ixvario.screen.IxvarioItem
import app.ixvario.detail.ItemDetailScreen
import app.ixvario.model.Member
import app.ixvario.model.UserProfile
import app.groupedit.PersonalGroupsController
import app.member.UserProfileScreen
import app.screens.Screen
import nl.fentevex.base.screens.base.DeferredActionScreen

class IxvarioScreen protected constructor(private var user: UserProfile) : DeferredActionScreen() {

    /**
     * Lazy, so activity and user are read on first use rather than during construction.
     */
    private val summaryModel by lazy {
        PersonalGroupsController(activity, user)
    }

    private val ixvarioModel by lazy {
        UserChangeSync()
    }

    /**
     * The view gets the same two model instances that this screen wires, so both work on one
     * shared state.
     */
    private val pager by lazy {
        PersonalGroupEditScreenView(
            context,
            this,
            summaryModel,
            ixvarioModel
        )
    }

    //region Screen implementation
    init {
        visibility = Visibility.GONE
    }

    override fun createView(): PersonalGroupEditScreenView = pager

    override fun onDestroy() {
        super.onDestroy()
        // Both requests are nullable, and ?. skips whichever one is null.
        summaryModel.request?.cancel()
        summaryModel.saveRequest?.cancel()
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        // The callbacks are assigned before refreshIfNeeded and loadItems start work, so they are
        // in place for the first loads.
        pager.onBackButtonClicked = this::onBackClicked
        pager.onPageChanged = this::onTabChanged
        summaryModel.onPicked = this::addItem
        summaryModel.onDismiss = this::goBack
        summaryModel.refreshIfNeeded()

        ixvarioModel.onLoadMore = {
            // Requests the next page only while shouldLoadMore() is true, so repeated scroll
            // callbacks at the end add nothing.
            if (ixvarioModel.shouldLoadMore()) ixvarioModel.loadItems(true)
        }
        ixvarioModel.onRefresh = { ixvarioModel.loadItems(false) }
        ixvarioModel.userSummaryHandler = this::addUserSummary
        ixvarioModel.ixvarioItemHandler = this::addIxvarioItem
        // Observation starts before the initial non-paged loadItems(false) call.
        ixvarioModel.startObserving()
        ixvarioModel.loadItems(false)
    }

    override fun restoreInsets() {
        super.restoreInsets()
        refresh()
    }

    override fun dispatchPause() {
        super.dispatchPause()
        refresh()
    }

    override fun onPause() {
        super.onPause()
        summaryModel.dialog = null
    }
    //endregion

    //region Implementation
    private fun refresh() {
        summaryModel.markStale()
        ixvarioModel.scheduleInitialLoad()
        // Re-sends the current page index through onPageChanged, so the visible tab refreshes: the
        // edit tab runs refreshIfNeeded after markStale, and the change-requests tab runs
        // requestSync.
        pager.onPageChanged(pager.getCurrentPage())
    }

    private fun onBackClicked() {
        parentContainer?.pop()
    }

    private fun goBack() {
        parentContainer?.pop()
    }

    private fun addIxvarioItem(ixvarioItem: IxvarioItem) {
        parentContainer?.push(ItemDetailScreen(ixvarioItem))
    }

    /**
     * An index that matches neither tab index does nothing.
     */
    private fun onTabChanged(index: Int) {
        if (index == pager.editPageTabIndex) {
            summaryModel.refreshIfNeeded()
        } else if (index == pager.changeRequestsTabIndex) {
            ixvarioModel.requestSync()
        }
    }

    private fun addItem(item: Screen) {
        parentContainer?.push(item)
    }

    private fun addUserSummary(userSummary: Member) {
        parentContainer?.push(UserProfileScreen(userSummary))
    }

    //endregion

    companion object {

        /**
         * Lets callers build the screen even though its constructor is protected.
         */
        val factory: (UserProfile) -> IxvarioScreen = { IxvarioScreen(it) }
    }
}
