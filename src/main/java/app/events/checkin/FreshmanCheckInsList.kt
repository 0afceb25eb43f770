package app.events.checkin

import app.ui.compose.LazyListViewModel
import app.ixvario.model.UserProfile
import app.core.ErrorMessages
import nl.fentevex.base.networking.requests.PagedListRequest
import org.json.JSONObject

class FreshmanCheckInsList(private val eventItemId: String) : LazyListViewModel<UserProfile>() {

    override val itemCount: Int
        get() = items.size + 2

    init {
        // Reload from the first page when there are no items yet
        loadOnAppear {
            if (isItemsEmpty()) {
                reloadIfVisible(true)
            }
        }
    }

    /**
     * Cancels the in-flight request first, so only one page loads at a time. reset is passed on to
     * onLoadStarted, onItemsLoaded and the retry.
     */
    fun reloadIfVisible(reset: Boolean) {
        // Cancel any existing request
        request?.cancel()

        onLoadStarted(reset)

        request = PagedListRequest(
                path = "normezo/events/${eventItemId}/freshmanCheckIns",
                page = pageNumber,
                entryParser = this::parseFreshman,
                completedCallback = { page, changes ->
                    onPageLoaded(reset, page, changes)
                },
                errorCallback = { error, statusCode ->
                    onLoadError(reset, error, statusCode)
                }
        )
    }

    private fun parseFreshman(json: JSONObject) = UserProfile(json)

    private fun onPageLoaded(reset: Boolean, page: Int, changes: List<UserProfile>) {
        onItemsLoaded(reset, page, changes)
    }

    // Callback for loading failures
    private fun onLoadError(reset: Boolean, error: String, statusCode: Int?) {
        // Show a retry alert
        showRetryDialog(reset, ErrorMessages.generic(), onRetry = { reloadIfVisible(reset) })
    }
}
