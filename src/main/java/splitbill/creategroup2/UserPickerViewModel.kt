/*
 * Drives a searchable, paged list of users fetched from splitBill/users and holds the users picked
 * for a new group. SearchPresenter supplies the paging, item list and retry handling. This class
 * sets the onRefresh and onLoadMore hooks in startObserving, so that call must come before either
 * hook can fire. Each search change or refresh cancels the running request before a new
 * PagedListRequest2 is built. Selection lives in a snapshot state list, so Compose readers
 * recompose when it changes.
 */
package splitbill.creategroup2

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LifecycleOwner
import app.ixvario.model.UserProfile
import app.core.AppContextProvider
import app.ui.compose.SearchPresenter
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

class UserPickerViewModel(lifecycleOwner: LifecycleOwner): SearchPresenter(lifecycleOwner) {
    val selectedUsers: SnapshotStateList<UserProfile> = mutableStateListOf()

    /**
     * cancelRequest runs before resetPaging, so the old request is stopped before paging state
     * changes; the request then uses whatever pageNumber resetPaging left.
     */
    private fun loadUsers(refresh: Boolean = false) {
        cancelRequest()
        resetPaging(refresh)
        request = (PagedListRequest2(
            page = pageNumber,
            path = "splitBill/users",
            parameters = getRequestArgsWithSearchQuery("filter[fullName][LIKE]"),
            parser = { it.asUser() },
            onSuccess = { page, users -> onUsersLoaded(refresh, page, users) },
            onError = { message, code -> onLoadFailed(refresh, message, code) }
        ))
    }

    private fun onUsersLoaded(refresh: Boolean, page: Int, users: List<UserProfile>) {
        onItemsLoaded(refresh, page, users)
    }

    private fun onLoadFailed(refresh: Boolean, message: String, code: Int?) {
        // message and code are ignored, and the retry lambda repeats loadUsers with the same
        // refresh flag.
        onAfterRequestFailure(refresh, AppContextProvider.context) { loadUsers(refresh) }
    }

    private fun refreshUsers() {
        loadUsers(refresh = false)
    }

    /**
     * Load-more passes refresh = true, and only when shouldLoadMore() allows another page.
     */
    private fun reloadIfNeeded() {
        if (shouldLoadMore()) {
            loadUsers(refresh = true)
        }
    }

    private fun JSONObject.asUser(): UserProfile {
        return UserProfile(this)
    }

    private fun UserProfile.isSameUser(other: UserProfile): Boolean {
        return this.id == other.id
    }

    override fun onSearchQueryChanged() {
        loadUsers(refresh = false)
    }

    override fun startObserving() {
        super.startObserving()
        onRefresh = { refreshUsers() }
        onLoadMore = { reloadIfNeeded() }
    }

    fun isSelected(user: UserProfile): Boolean {
        // Users are matched by id, not by object identity, so a freshly parsed copy of a picked
        // user still counts as selected.
        return selectedUsers.any { selectedUser -> selectedUser.id == user.id }
    }

    fun refreshIfAllowed() {
        if (needsRefresh) {
            refreshUsers()
        }
    }

    override val itemCount: Int get() {
        // One extra row besides the loaded users.
        return items.size + 1
    }

    /**
     * Deselecting removes every entry with the same id. For example, if id 7 was added twice, one
     * tap clears both, while selecting adds the given instance once.
     */
    fun toggleUser(user: UserProfile) {
        if (isSelected(user)) {
            selectedUsers.removeIf { selectedUser -> selectedUser.isSameUser(user) }
        } else {
            selectedUsers.add(user)
        }
    }

    /** The loaded users, in list order. */
    val users: List<UserProfile>
        get() = items.filterIsInstance<UserProfile>()
}
