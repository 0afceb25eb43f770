/*
 * Shows a searchable, paged list of users who can be invited to one calendar item and posts the
 * chosen users' ids as invites. The overlay view and InviteUserList share selection state, and the
 * list calls back into loadList for every page, search and refresh. The screen keeps at most one
 * list request and one invite request, and cancels the old one before starting another.
 */
package app.calendar.invite

import app.calendar2.CalendarItem
import app.compose.extensions.toJsonArray
import app.core.AlertDialog
import app.main.StringIds
import app.util.getStringResource
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.networking.requests.JsonRequest3
import nl.fentevex.base.screens.base.DeferredActionScreen

class CalendarInviteScreen(
    private val calendarItem: CalendarItem
) : DeferredActionScreen() {

    /**
     * Lazy, so context is read only when the list is first used.
     */
    private val usersList by lazy {
        InviteUserList(context, ::loadList)
    }

    /**
     * Holds the in-flight invite POST so a repeated send or onDestroy can cancel it.
     */
    private var pendingRequest: NetworkRequest? = null

    private val overlay by lazy {
        CalendarInviteUsersScreenView(context, this, calendarItem, usersList)
    }

    /**
     * Cancels any running page request before replacing it, so only the latest search or page
     * delivers results. The refresh flag is passed through unchanged to resetPaging, onItemsLoaded
     * and the retry, which reruns the same load.
     */
    private fun loadList(refresh: Boolean) {
        usersList.resetPaging(refresh)
        usersList.request?.cancel()
        val path = "calendar/${calendarItem.itemId}/users-to-invite"
        val query = usersList.searchField.buildQueryParameter("filter[fullName][LIKE]")
        val pageNumber = usersList.pageNumber
        val parser = CalendarInvitableUserSummary.Companion::fromJSON
        usersList.request = (
            PagedListRequest2(
                page = pageNumber,
                path = path,
                parameters = query,
                parser = parser,
                onSuccess = { pn, items ->
                    usersList.onItemsLoaded(refresh, pn, items)
                },
                onError = { _, _ ->
                    usersList.onAfterRequestFailure(
                        refresh,
                        context
                    ) { loadList(refresh) }
                }
            )
        )
    }

    private fun refreshUsersList() {
        usersList.refreshList()
    }

    /**
     * Posts the ids of all selected users as a JSON array under "targets". On success the loading
     * state is cleared and the screen pops itself. On failure a retry dialog calls this method
     * again, which first cancels any earlier request.
     */
    private fun sendInvites() {
        pendingRequest?.cancel()
        overlay.loadingInOverlay = true
        val path = "calendar/${calendarItem.itemId}/invite"
        val targets = usersList.selectedUsers.map { it.userSummary.id }
        val body = jsonObjectOf("targets" to targets.toJsonArray())
        pendingRequest = JsonRequest3(
            path = path,
            method = { post(it) },
            body = body,
            onSuccess = {
                overlay.loadingInOverlay = false
                parentContainer?.pop()
            },
            failure = { _, _ ->
                overlay.loadingInOverlay = false
                overlay.alertHandler = AlertDialog.retryCancelDialog(onRetryClicked = { sendInvites() })
            }
        )
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        usersList.searchField.observeQuery(this)
        overlay.onBackButtonClicked = {
            parentContainer?.pop()
        }
        // Asks for confirmation before sending. With one selected user the singular message is
        // used; with three, the plural message is formatted with 3.
        overlay.onSubmitButtonClicked = {
            overlay.alertHandler = (
                AlertDialog.confirmationDialog(
                    title = context.getStringResource(StringIds.inviteConfirmTitle),
                    text = context.getString(
                        if (usersList.selectedUsers.size == 1) StringIds.inviteConfirmMessageSingular else StringIds.inviteConfirmMessagePlural,
                        usersList.selectedUsers.size
                    ),
                    confirmButtonText = context.getStringResource(StringIds.inviteConfirmButton),
                    onConfirmClicked = { sendInvites() }
                )
            )
        }
        // The first page is requested only after the search observer and button callbacks are
        // wired.
        loadList(false)
    }

    override fun restoreInsets() {
        super.restoreInsets()
        // Reloads only when the list reports needsRefresh.
        refreshUsersList()
    }

    override fun onPause() {
        super.onPause()
        usersList.dismissDialog()
    }

    override fun dispatchPause() {
        super.dispatchPause()
        refreshUsersList()
    }

    override fun onDestroy() {
        super.onDestroy()
        usersList.cancelRequest()
        // Cancels both requests so no callback touches the overlay after destroy.
        pendingRequest?.cancel()
    }

    init {
        visibility = Visibility.GONE
    }

    /**
     * Returns the lazy overlay, so the first call builds it together with the user list it takes.
     */
    override fun createView(): CalendarInviteUsersScreenView {
        return overlay
    }
}
