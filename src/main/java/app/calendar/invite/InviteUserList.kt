/*
 * Keeps the invite candidates in a list that is split into two sections by isFollowing and keyed
 * by user id. It also tracks which users are chosen for inviting. Search, pull-to-refresh and
 * load-more all go back through the screen's loadList callback.
 */
package app.calendar.invite

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.main.StringIds
import app.ui.compose.SearchQueryState
import app.ui.compose.SectionedListBuilder
import app.util.getStringResource

/**
 * Every item must be a CalendarInvitableUserSummary, because each builder lambda casts to it.
 */
class InviteUserList(
    context: Context,
    private val loadList: (Boolean) -> Unit
) : SectionedListBuilder(
    createSectionKey = { user -> (user as CalendarInvitableUserSummary).isFollowing },
    createSectionHeaderTitle = { user ->
        if ((user as CalendarInvitableUserSummary).isFollowing) {
            context.getStringResource(StringIds.followingSection)
        } else {
            context.getStringResource(StringIds.otherUsersSection)
        }
    },
    createItemKey = { (it as CalendarInvitableUserSummary).userSummary.id }
) {
    // A new query reloads the list, and the search's refreshing flag is mirrored into
    // isLoadingItems.
    val searchField = SearchQueryState(onSearchQueryChanged = {
        loadList(false)
    }, onIsRefreshingChanged = { value ->
        isLoadingItems = value
    })

    // Re-derived after each load from the users marked isGoing. It is separate from selectedUsers,
    // which changes only through toggleSelection.
    private var _selectedIds by mutableStateOf<List<String>>(emptyList())

    val selectedIds: List<String>
        get() = _selectedIds

    var selectedUsers by mutableStateOf<List<CalendarInvitableUserSummary>>(emptyList())

    init {
        onRefresh = {
            loadList(false)
        }
        // Load-more passes true to loadList, while refresh and search pass false.
        onLoadMore = {
            if (shouldLoadMore()) {
                loadList(true)
            }
        }
    }

    // Runs after the base class handles the page. It then recomputes the going ids from all
    // current items, not only the new page.
    override fun onItemsLoaded(refresh: Boolean, pageNumber: Int, newItems: List<Any>) {
        super.onItemsLoaded(refresh, pageNumber, newItems)
        // Users that are already going to the item
        val goingUsers = items.filterIsInstance<CalendarInvitableUserSummary>().filter { it.isGoing }
        _selectedIds = goingUsers.map { it.userSummary.id }
    }

    // Matches by user id rather than by object equality, so a reloaded copy of a selected user
    // still counts as selected.
    fun isSelected(user: CalendarInvitableUserSummary): Boolean {
        val selected = selectedUsers
        if (selected.isEmpty()) {
            return false
        } else {
            for (u in selected) {
                if (u.userSummary.id == user.userSummary.id) {
                    return true
                }
            }
        }
        return false
    }

    // Toggles by id: if user 7 is selected, every entry with id 7 is removed; otherwise the user
    // is appended. Assigning a new list updates the Compose state.
    fun toggleSelection(user: CalendarInvitableUserSummary) {
        val updated = if (isSelected(user)) {
            selectedUsers.filter { it.userSummary.id != user.userSummary.id }
        } else {
            val current = selectedUsers
            current + user
        }
        selectedUsers = updated
    }

    fun refreshList() {
        if (needsRefresh) {
            loadList(false)
        }
    }
}
