package fendelio

import androidx.lifecycle.lifecycleScope
import app.almanac.GroupMember
import app.core.EventBus2
import app.data.request.IxvarioItemEditRequest
import ixvario.screen.IxvarioItem
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen
import org.json.JSONObject
import userdetail.OpenOptionsEvent

/**
 * The users that can be added to [ixvarioItem] or are in it already (the item editor's add
 * button): GET {type}/{id}/manager/members, searched by name. A user opens the member editor.
 */
class OpenDetailsEvent(private val ixvarioItem: IxvarioItem) : PagedListScreen<GroupMember>() {

    override val listView by lazy { IxvarioItemUsersEditListView(context, this) }
    private var query = ""

    init {
        visibility = Visibility.GONE
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        listView.title = ixvarioItem.title
        lifecycleScope.launch {
            listView.searchTextFlow.collectLatest {
                query = it
                reload(true)
            }
        }
        // A member added, changed or removed in the member editor shows here at once.
        lifecycleScope.launch {
            EventBus2.events.filterIsInstance<IxvarioItemEditRequest>().collectLatest { reload(true) }
        }
    }

    override fun reload(clear: Boolean) {
        super.reload(clear)
        request = PagedListRequest2(
            page = page,
            path = "${ixvarioItem.type.apiPath}/${ixvarioItem.id}/manager/members",
            parameters = listOf("filter[fullName][LIKE]" to query).filter { query.isNotEmpty() },
            parser = { json: JSONObject -> GroupMember(json) },
            onSuccess = { _, members -> onItemsLoaded(clear, members) },
            onError = { _, _ -> showRetryAlert(clear) },
        )
    }

    override fun onItemClicked(item: GroupMember) {
        parentContainer?.push(OpenOptionsEvent(ixvarioItem, item))
    }
}
