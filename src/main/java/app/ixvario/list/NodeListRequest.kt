/*
 * Fetches one page of items and turns each JSON object into an item. Constructing the request
 * sends it immediately, because the init block runs execute(). By default it asks for page 1 with
 * 20 items per page.
 */
package app.ixvario.list

import ixvario.screen.IxvarioItem
import app.config.ItemType
import app.core.AppConfig
import nl.fentevex.base.networking.requests.PagedListRequest
import org.json.JSONObject

class NodeListRequest(
    private val itemType: ItemType,
    private val nodeId: String? = null,
    pageSize: Int = 20,
    pageNumber: Int = 1,
    onSuccess: (pageNumber: Int, items: List<IxvarioItem>) -> Unit,
    onFailure: (error: String, pageNumber: Int?) -> Unit,
) : PagedListRequest<IxvarioItem>(pageSize, pageNumber, onSuccess, onFailure) {

    /**
     * The constructor properties are already set when this runs, so getUrl can read itemType and
     * nodeId here.
     */
    init {
        execute()
    }

    // Children of a node when one is given, otherwise the top level of the item type
    override fun getUrl() = nodeId?.let {
        AppConfig.instance.urls.apiUrlWithPath(
            path = "${itemType.apiPath}/$it/children",
            params = listOf("showEmptyGroups" to "false"),
        )
    } ?: AppConfig.instance.urls.apiUrlWithPath(
        path = itemType.apiPath,
        params = listOf(
            "nodeLevel" to "0",
            "showEmptyGroups" to "false",
        ),
    )

    /**
     * Each JSON object in the page is parsed with one call to IxvarioItem.factory.
     */
    override fun parseItem(jsonObject: JSONObject): IxvarioItem = IxvarioItem.factory(jsonObject)
}
