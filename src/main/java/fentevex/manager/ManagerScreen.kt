/*
 * Shows the manager menu screen. On each reload it requests the "manager" list with page size -1,
 * parses every entry into a ManagerItem and hands the result to the base paged list, or shows a
 * retry alert on error. Automatic paging is switched off at construction. Tapping an entry casts
 * it back to ManagerItem and pushes the screen for its type onto the parent container.
 */
package fentevex.manager

import ixvario.screen.IxvarioScreen
import app.ixvario.changerequests.IxvarioScreen as ChangeRequestsIxvarioScreen
import app.main.StringIds
import app.push2.PushListScreen
import app.util.getStringResource
import fentevex.manager.ManagerItem.ItemType
import news.NewsScreen
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen
import org.json.JSONObject

class ManagerScreen : PagedListScreen<Any>() {

    //region SETUP

    override val listView by lazy { createListView() }

    private fun createListView() : ManagerItemCell {
        return ManagerItemCell(context, this)
    }

    private fun parseItem(jsonObject: JSONObject) : ManagerItem {
        return ManagerItem.parse(jsonObject)
    }

    init {
        // This runs in init, so the flag is already off before any reload reaches the base class.
        autoPaging = false
    }

    //endregion

    //region OVERRIDES

    override fun installInsetsListener() {
        super.installInsetsListener()
        // The title is set only after the base class has installed its insets listener.
        this.listView.title = getStringResource(context, StringIds.manager_title)
    }

    override fun reload(forced: Boolean) {
        super.reload(forced)
        // The forced flag is passed on to both onItemsLoaded and showRetryAlert, so success and
        // failure handling both see which kind of reload ran.
        PagedListRequest2<ManagerItem>(
            pageSize = -1,
            path = "manager",
            parser = this::parseItem,
            onSuccess = { _, p -> onItemsLoaded(forced, p) },
            onError = { _, _ -> showRetryAlert(forced) }
        )
    }

    override fun onItemClicked(item: Any) {
        val manageritem = item as ManagerItem
        onItemSelected(manageritem)
    }

    override fun createView(): ManagerItemCell {
        // This returns the same lazy instance as listView, so the screen only ever has one list
        // view.
        return listView
    }


    //endregion

    //region ITEM

    protected open fun onItemSelected(manageritem: ManagerItem) {

        // check type and take action:
        when(manageritem.type)
        {
            // If parentContainer is null, the safe call skips the push and the tap does nothing.
            ItemType.SendPush ->            this.parentContainer?.push(PushListScreen())

            ItemType.PostNews ->            this.parentContainer?.push(NewsScreen())

            // This target is built through its factory, unlike the other three, which are
            // constructed directly.
            ItemType.ManageIxvarioItems ->  this.parentContainer?.push(IxvarioScreen.factory())

            ItemType.ReviewIxvarioItemUserChangeRequests ->
                                            this.parentContainer?.push(ChangeRequestsIxvarioScreen())
        }
    }

    //endregion
}
