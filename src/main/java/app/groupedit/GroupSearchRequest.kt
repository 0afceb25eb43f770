/*
 * A paged item search that starts itself when constructed; getUrl adds the search term to the API
 * path query only when one is given, and parseItem builds each item through the IxvarioItem
 * factory.
 */
package app.groupedit

import ixvario.screen.IxvarioItem
import app.core.AppConfig
import nl.fentevex.base.networking.requests.PagedListRequest
import org.json.JSONObject

internal class GroupSearchRequest(
    private val apiPath: String,
    pageSize: Int = 20,
    pageNumber: Int = 1,
    private val query: String? = null,
    onSuccess: (Int, List<IxvarioItem>) -> Unit,
    onFailure: (String, Int?) -> Unit,
) : PagedListRequest<IxvarioItem>(
    pageSize = pageSize,
    pageNumber = pageNumber,
    onSuccess = onSuccess,
    onFailure = onFailure,
) {

    /**
     * Runs after apiPath and query are assigned, so getUrl can already read them.
     */
    init {
        execute()
    }

    override fun getUrl(): String {
        return AppConfig.instance.urls.apiUrlWithPath(
            path = apiPath,
            params = buildList {
                add("nodeLevel" to "deepest")
                // A null query adds no q parameter, while "abc" yields nodeLevel=deepest and
                // q=abc.
                query?.let {
                    add("q" to it)
                }
            }
        )
    }

    override fun parseItem(json: JSONObject): IxvarioItem {
        return IxvarioItem.factory.invoke(json)
    }
}
