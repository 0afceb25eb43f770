/*
 * Pages through a house's members with a paged list request. Results and failures go into the
 * shared LazyListViewModel handling, which keeps the items and the paging state.
 */
package app.normezo.detail

import app.core.AppContextProvider
import app.events.Freshman
import app.ui.compose.LazyListViewModel
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

class HouseMembers(private val houseId: String) : LazyListViewModel() {
    /**
     * Two rows are added to the loaded members, so 5 members give 7 rows.
     */
    override val itemCount get() = items.size + 2

    private fun parseMember(jsonObject: JSONObject) = Freshman(jsonObject)

    init {
        // Dismissing here fetches the next page only while shouldLoadMore allows it.
        onDismiss = {
            if (shouldLoadMore()) {
                loadMembers(true)
            }
        }
    }

    private fun applyChanges(shouldAppend: Boolean, itemCount: Int, changes: List<Freshman>) {
        onItemsLoaded(shouldAppend, itemCount, changes)
    }

    private fun onMembersError(shouldAppend: Boolean, error: String, errorCode: Int) {
        // The error text and the code are not used; the retry repeats the load with the same flag.
        onAfterRequestFailure(shouldAppend, AppContextProvider.context) { loadMembers(shouldAppend) }
    }

    fun loadMembers(reset: Boolean) {
        request?.cancel()
        // The same flag controls resetPaging and is later passed to the handlers as shouldAppend.
        resetPaging(reset)
        request = PagedListRequest2(
            0,
            pageNumber,
            null,
            "normezo/houses/$houseId/members",
            null,
            ::parseMember,
            true,
            { count, changes -> applyChanges(reset, count, changes) },
            { error, code -> onMembersError(reset, error, code ?: 0) },
        )
    }
}
