package app.calendar.invite

import app.calendar2.CalendarItem
import app.compose.extensions.toJsonArray
import app.core.AlertDialog
import app.main.StringIds
import app.util.getStringResource
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.networking.requests.SendRequestWithoutResponse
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

    private var pendingRequest: NetworkRequest? = null

    private val overlay by lazy {
        CalendarInviteUsersScreenView(context, this, calendarItem, usersList)
    }

    private fun loadList(refresh: Boolean) {
        // Reset before pageNumber is read below, so the request asks for the page that matches the
        // refresh mode.
        usersList.resetPaging(refresh)
        // Cancels the in-flight page so that a late response to an older query is not applied
        // after this one.
        usersList.getRequest()?.cancel()
        val path = "calendar/${calendarItem.itemId}/users-to-invite"
        // The search text is sent as a LIKE filter on fullName.
        val query = usersList.searchField.buildQueryParameter("filter[fullName][LIKE]")
        val pageNumber = usersList.pageNumber
        val parser = CalendarInvitableUserSummary.Companion::parse
        usersList.setRequest(
            PagedListRequest2(
                page = pageNumber,
                url = path,
                queryParams = query,
                parser = parser,
                onSuccess = { pn, items ->
                    usersList.onItemsLoaded(refresh, pn, items)
                },
                onError = { _, _ ->
                    usersList.showRetryDialog(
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

    private fun sendInvites() {
        // Cancels an earlier send so that at most one invite request is pending.
        pendingRequest?.cancel()
        overlay.setLoadingInOverlay(true)
        val path = "calendar/${calendarItem.itemId}/invite"
        val targets = usersList.selectedUsers.map { it.userSummary.id }
        val body = jsonObjectOf("targets" to targets.toJsonArray())
        pendingRequest = SendRequestWithoutResponse(
            url = path,
            configureRequest = { k(it) },
            body = body,
            onSuccess = {
                overlay.setLoadingInOverlay(false)
                parentContainer?.pop()
            },
            onError = { _, _ ->
                overlay.setLoadingInOverlay(false)
                overlay.setAlertHandler(AlertDialog.retryCancelDialog(onRetryClicked = { sendInvites() }))
            }
        )
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        usersList.searchField.observeQuery(this)
        overlay.setOnBackButtonClicked {
            parentContainer?.pop()
        }
        overlay.setOnSubmitButtonClicked {
            overlay.setAlertHandler(
                AlertDialog.confirmationDialog(
                    title = getStringResource(context, StringIds.inviteConfirmTitle),
                    text = context.getString(
                        if (usersList.selectedUsers.size == 1) StringIds.inviteConfirmMessageSingular else StringIds.inviteConfirmMessagePlural,
                        usersList.selectedUsers.size
                    ),
                    confirmButtonText = getStringResource(context, StringIds.inviteConfirmButton),
                    onConfirmClicked = { sendInvites() }
                )
            )
        }
        // The first load runs only after the search, back and submit handlers are attached.
        loadList(false)
    }

    override fun restoreInsets() {
        super.restoreInsets()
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
        // Both the page request and the invite send are cancelled, so their callbacks do not touch
        // the overlay after destroy.
        usersList.cancelRequest()
        pendingRequest?.cancel()
    }

    init {
        visibility = Visibility.GONE
    }

    override fun createView(): CalendarInviteUsersScreenView {
        return overlay
    }
}
