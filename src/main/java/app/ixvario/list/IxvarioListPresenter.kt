/*
 * Shows one page-loaded list of items of a single item type: either the top level of that type or
 * the children of one node, titled by the caller. onCreate wires the view and subscribes to item
 * updates on the event bus, and onDestroy drops that subscription. Each reload builds a
 * NodeListRequest, which starts its call as soon as it is constructed, and hands the result or
 * failure back to the base screen. A click opens a nested list of the same type for items with
 * children, otherwise a detail screen.
 */
package app.ixvario.list

import ixvario.screen.IxvarioItem
import app.ixvario.detail.ItemDetailScreen
import app.compose.extensions.navigateToTertiaryScreen
import app.config.ItemType
import app.core.EventBus
import nl.fentevex.base.screens.base.PagedListScreen

open class IxvarioListPresenter protected constructor(
    private val itemType: ItemType,
    private val itemId: String?,
    private val title: String,
) : PagedListScreen<IxvarioItem>() {

    companion object {
        /**
         * Because this is a var, it can be replaced at runtime, and callers then get whatever the
         * new lambda builds.
         */
        var factory = { itemType: ItemType, itemId: String?, title: String ->
            IxvarioListPresenter(itemType, itemId, title)
        }
    }

    override val listView by lazy { IxvarioListView(context, this) }

    override fun onCreate() {
        super.onCreate()
        listView.onSearchActionClicked = { navigateToTertiaryScreen() }
        listView.title = title

        EventBus.register<IxvarioItem>(::onItemsUpdated)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the register call in onCreate, so the callback stops once the screen is
        // gone.
        EventBus.unregister<IxvarioItem>(::onItemsUpdated)
    }

    override fun reload(reload: Boolean) {
        super.reload(reload)
        // The reload flag is passed through to onItemsLoaded and showRetryAlert, so each knows
        // which kind of load produced the result.
        request = NodeListRequest(
            itemType = itemType,
            nodeId = itemId,
            pageNumber = page,
            onSuccess = { _, items -> onItemsLoaded(reload, items) },
            onFailure = { _, _ -> showRetryAlert(reload) },
        )
    }

    override fun onItemClicked(item: IxvarioItem) {
        // The nested list keeps this screen's item type and uses the clicked item's id and title
        // as its node and heading.
        if (item.hasChildren) {
            parentContainer?.push(
                IxvarioListPresenter(
                    itemType,
                    item.id,
                    item.title
                )
            )
        } else {
            parentContainer?.push(ItemDetailScreen((item)))
        }
    }

    /**
     * Empty input does nothing, and only the first updated item's group is compared, so the whole
     * batch is treated as one group. Each shown item is swapped for an updated item with the same
     * id that is a different instance. For example, shown [A1, B1] with update [B2] gives [A1,
     * B2].
     */
    private fun onItemsUpdated(updatedItems: List<IxvarioItem>) {
        updatedItems.firstOrNull()?.let { firstUpdatedItem ->
            if (firstUpdatedItem.type.group == itemType.group) {
                var isUpdated = false
                val newItems = listView.items.map { oldItem ->
                    updatedItems.find { it.id == oldItem.id && it !== oldItem }
                        ?.also { isUpdated = true }
                        ?: oldItem
                }
                // The shown list is only rewritten when at least one item was actually replaced.
                if (isUpdated) {
                    listView.items.clear()
                    listView.items.addAll(newItems)
                }
            }
        }
    }
}
