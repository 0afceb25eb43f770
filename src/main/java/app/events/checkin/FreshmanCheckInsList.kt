/*
 * Loads one event's checked-in freshmen page by page into a lazy list model, asks for more when
 * the list end is reached and offers a retry alert when a page fails.
 */
package app.events.checkin

import app.ui.compose.LazyListViewModel
import app.ixvario.model.UserProfile
import nl.fentevex.base.networking.requests.PagedListRequest
import app.events.Freshman
import app.core.AppContextProvider
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

class FreshmanCheckInsList(private val eventItemId: String) : LazyListViewModel() {

    /**
     * Reports two rows more than the loaded items, so even an empty list yields two rows.
     */
    override val itemCount: Int
        get() = items.size + 2

    init {
        // Load the next page once the end of the list is reached
        onLoadMore = {
            if (shouldLoadMore()) {
                reloadIfVisible(true)
            }
        }
    }

    /**
     * Cancels any in-flight page request before replacing it, so one request is kept at a time;
     * the reset flag goes unchanged to paging, the page callback and the retry.
     */
    fun reloadIfVisible(reset: Boolean) {
        // Cancel any existing request
        request?.cancel()

        resetPaging(reset)

        request = PagedListRequest2(
                path = "normezo/events/${eventItemId}/freshmanCheckIns",
                page = pageNumber,
                parser = this::parseFreshman,
                onSuccess = { page, changes ->
                    onPageLoaded(reset, page, changes)
                },
                onError = { error, statusCode ->
                    onLoadError(reset, error, statusCode)
                }
        )
    }

    private fun parseFreshman(json: JSONObject) = Freshman(json)

    private fun onPageLoaded(reset: Boolean, page: Int, changes: List<Freshman>) {
        onItemsLoaded(reset, page, changes)
    }

    // Callback for loading failures
    private fun onLoadError(reset: Boolean, error: String, statusCode: Int?) {
        // Show a retry alert
        onAfterRequestFailure(reset, AppContextProvider.context, onAlertRetryClicked = { reloadIfVisible(reset) })
    }
}
