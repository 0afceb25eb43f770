/*
 * Shows a paged list of push items fetched from the "push" path and drawn by PushItemListView. On
 * each reload the screen replaces its request with one whose parser wraps every JSON object in a
 * NotificationItem. installInsetsListener sets the view's title and its back and add callbacks. It
 * also reloads the list whenever a PushCreatedEvent arrives on the event bus.
 */
package app.push2

import androidx.lifecycle.coroutineScope
import app.core.EventBus2
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.base.PagedListScreen
import app.notifications.screens.NotificationItem
import app.notifications.screens.NotificationsScreen
import org.json.JSONObject
import pushcreate.PushCreatedEvent
import app.push.create.PushItemCreateScreen
import app.main.StringIds

class PushListScreen : PagedListScreen<Any>() {


    // properties
    override val listView by lazy { createListView() }


    // constructors
    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }


    // internal methods
    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun openCreateScreen() {
        parentContainer?.push(PushItemCreateScreen())
    }

    // create methods
    private fun createListView(): PushItemListView {
        return PushItemListView(context, this)
    }


    // methods

    /**
     * Wraps a JSON object of the list response in a [NotificationItem]
     */
    private fun wrapItem(item: JSONObject): NotificationItem {
        return NotificationItem(item)
    }



    private fun onItemsLoaded(
        reloading: Boolean,
        @Suppress("UNUSED_PARAMETER") pageIndex: Int,
        items: List<Any>
    ) {
        // The items go to the two-argument overload first. After a reload the view then jumps to
        // the first row of the fresh list, and later pages leave the scroll position alone.
        this.onItemsLoaded(reloading, items)

        if (reloading) {
            listView.scrollToIndex = 0
        }
    }

    private fun onItemsError(
        reloading: Boolean,
        @Suppress("UNUSED_PARAMETER") error: String,
        @Suppress("UNUSED_PARAMETER") code: Int?
    ) {
        // The error text and code are ignored, and only whether this load was a reload reaches the
        // retry alert.
        this.showRetryAlert(reloading)
    }


    // overrides
    override fun installInsetsListener() {
        super.installInsetsListener()

        listView.apply {
            this.title = this@PushListScreen.context.getString(StringIds.push_list_title)

            onBackButtonClicked = { navigateBack() }
            onGoToCreateScreenClicked = { openCreateScreen() }
        }

        // reload the list whenever a push item has been created
        lifecycle.coroutineScope.launch {
            EventBus2.events()
                .filterIsInstance<PushCreatedEvent>()
                .collectLatest {
                    // collectLatest cancels the block for an older event when a newer one arrives.
                    // This check stops a cancelled block from starting a reload.
                    currentCoroutineContext().ensureActive()

                    this@PushListScreen.reload(true)
                }
        }
    }

    override fun reload(reloading: Boolean) {
        super.reload(reloading)

        // The request is built after super.reload, so it reads page as the base class leaves it.
        // The callbacks capture reloading, so each result or error is handled for the same kind of
        // load that asked for it.
        val request = PagedListRequest2(
            pageSize = 20,
            page = page,
            path = "push",
            parser = { item -> wrapItem(item) },
            onSuccess = { pageIndex, items -> onItemsLoaded(reloading, pageIndex, items) },
            onError = { error, code -> onItemsError(reloading, error, code) }
        )

        this.request = request
    }

    override fun onItemClicked(item: Any) {
        // The cast holds for items from this screen's request, because its parser only produces
        // NotificationItem.
        this.showItems(item as NotificationItem)
    }


    // getters


    // methods
    /**
     * Shows the detail screens of a notification item
     */
    protected fun showItems(item: NotificationItem) {
        // Nothing is pushed for an item without details, or when NotificationsScreen returns no
        // screens for the item's data.
        if (item.hasDetails) {
            val screens = NotificationsScreen.screensFor(item.data)

            if (screens.isNotEmpty()) {
                parentContainer?.pushAll(screens)
            }
        }
    }


}
