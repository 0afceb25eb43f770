/*
 * Fetches pages of one album's photos by its id, parsing each JSON item into a PhotoItem.
 */
package app.photoalbums

import app.core.AppConfig
import nl.fentevex.base.networking.requests.PagedListRequest
import org.json.JSONObject

class PhotoItemsRequest(
    private val itemId: String,
    pageSize: Int = 20,
    pageNumber: Int = 1,
    onSuccess: (Int, List<PhotoItem>) -> Unit,
    onFailure: (String, Int?) -> Unit
) : PagedListRequest<PhotoItem>(pageSize, pageNumber, onSuccess, onFailure) {

    /**
     * Runs after itemId is assigned, so getUrl can use it; constructing the request sends it.
     */
    init {
        execute()
    }

    override fun getUrl() =
        AppConfig.instance.urls.apiUrlWithPath("photoalbums/$itemId/photos")

    override fun parseItem(jsonObject: JSONObject) = PhotoItem(jsonObject)
}
