package splitbill.creategroup2

import A0.s1_2
import K0.m_2
import androidx.lifecycle.LifecycleOwner
import app.ixvario.model.UserProfile
import app.core.LoadError
import app.ui.compose.SearchPresenter
import app.ui.compose.showRetryDialog
import nl.fentevex.base.networking.requests.PagedListRequest
import org.json.JSONObject

class UserPickerViewModel(lifecycleOwner: LifecycleOwner): SearchPresenter(lifecycleOwner) {
    /**
     * The selection is kept apart from the loaded pages, so users stay selected across searches
     * and reloads.
     */
    private var selectedUsers: m_2<UserProfile> = s1_2.f()

    private fun loadUsers(refresh: Boolean = false) {
        // Cancels any in-flight page first, so a response for the previous query is not handled
        // after paging has been reset.
        request?.cancelRequest()
        resetPaging(refresh)
        setRequest(PagedListRequest(
            page = pageNumber,
            url = "splitBill/users",
            parameters = getRequestArgsWithSearchQuery("filter[fullName][LIKE]"),
            parser = { it.asUser() },
            onLoaded = { page, users -> onUsersLoaded(refresh, page, users) },
            onError = { message, code -> onLoadFailed(refresh, message, code) }
        ))
    }

    private fun onUsersLoaded(refresh: Boolean, page: Int, users: List<UserProfile>) {
        onItemsLoaded(refresh, page, users)
    }

    private fun onLoadFailed(refresh: Boolean, message: String, code: Int?) {
        // Retrying repeats the same refresh mode that failed.
        showRetryDialog(refresh, LoadError.generic(), onRetry = { loadUsers(refresh) })
    }

    private fun refreshUsers() {
        loadUsers(refresh = false)
    }

    private fun reloadIfNeeded() {
        if (shouldLoadMore) {
            loadUsers(refresh = true)
        }
    }

    private fun JSONObject.asUser(): UserProfile {
        return UserProfile(this)
    }

    private fun UserProfile.isSameUser(other: UserProfile): Boolean {
        return this.id == other.id
    }

    override fun loadData() {
        loadUsers(refresh = false)
    }

    override fun setUp() {
        super.setUp()
        setOnRefresh { refreshUsers() }
        setOnDismiss { reloadIfNeeded() }
    }

    fun getSelectedUsers(): m_2<UserProfile> {
        return selectedUsers
    }

    /**
     * Matches by id because every load builds new UserProfile objects from JSON. The same person
     * can therefore arrive as a different instance.
     */
    fun isSelected(user: UserProfile): Boolean {
        return selectedUsers.any { selectedUser -> selectedUser.id == user.id }
    }

    fun refreshIfAllowed() {
        if (needsRefresh()) {
            refreshUsers()
        }
    }

    override fun getItemCount(): Int {
        // One extra row besides the loaded users.
        return items.size + 1
    }

    /**
     * Adding and removing both rely on id matching, so toggling the same user twice leaves no
     * stray entry.
     */
    fun toggleUser(user: UserProfile) {
        if (isSelected(user)) {
            selectedUsers.removeIf { selectedUser -> selectedUser.isSameUser(user) }
        } else {
            selectedUsers.add(user)
        }
    }
}
