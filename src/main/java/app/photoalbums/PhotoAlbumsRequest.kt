/*
 * Fetches pages of albums from the photoalbums API path, 20 per page from page 1 by default, and
 * parses each JSON item into a PhotoAlbum.
 */
package app.photoalbums

import app.core.AppConfig
import nl.fentevex.base.networking.requests.PagedListRequest
import org.json.JSONObject

class PhotoAlbumsRequest(
    pageSize: Int = 20,
    pageNumber: Int = 1,
    onSuccess: (Int, List<PhotoAlbum>) -> Unit,
    onFailure: (String, Int?) -> Unit
) : PagedListRequest<PhotoAlbum>(pageSize, pageNumber, onSuccess, onFailure) {

    /**
     * Constructing the request sends it.
     */
    init {
        execute()
    }

    override fun getUrl() =
        AppConfig.instance.urls.apiUrlWithPath("photoalbums")

    override fun parseItem(jsonObject: JSONObject) = PhotoAlbum(jsonObject)
}
