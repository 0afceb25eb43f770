/*
 * Shows the hub-level list of ixvario categories loaded from the authenticated "ixvario" path and
 * routes taps to the matching screen. loadIxvario cancels any earlier request, creates a new paged
 * request, and then either fills the view's items and stamps lastLoadedAt or shows a retry alert.
 * View callbacks are wired when insets are installed. Restoring insets and dispatching pause both
 * reload only when the last successful load is more than thirty minutes old.
 */
package ixvario.screen

import valvaria.ValvaRiaPresenter
import app.ixvario.detail.ItemDetailScreen
import app.ixvario.houses.HouseMapItemScreen
import app.ixvario.list.IxvarioListPresenter
import app.compose.extensions.navigateToQuaternaryScreen
import app.compose.extensions.navigateToSecondaryScreen
import app.compose.extensions.navigateToTertiaryScreen
import app.compose.extensions.replaceAll
import app.config.ItemType
import app.core.AlertDialog
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

/**
 * A screen for navigation of ixvario categories in a tree structure.
 *
 * If the ixvario has categories, this screen allows selecting a category.
 * Selecting a category can either open a list of items of this category,
 * or open the single item if this category has only one item.
 *
 * Selecting a category can also directly open a different screen,
 * e.g. {@link ValvaRiaPresenter} or {@link HouseMapItemScreen}.
 */
open class IxvarioScreen protected constructor() : DeferredActionScreen() {

    private var request: PagedListRequest2<*>? = null
    /**
     * Zero until the first successful load, so the first staleness check always triggers a load.
     */
    private var lastLoadedAt: Long = 0

    /**
     * Lazy, so createView and every callback share one view instance; subclasses may override it.
     */
    open val screenView: IxvarioScreenView by lazy { IxvarioScreenView(context, this) }

    override fun createView(): IxvarioScreenView = screenView

    override fun installInsetsListener() {
        super.installInsetsListener()

        screenView.onBackButtonClicked = { parentContainer?.pop() }
        // The back button shows only when a container exists and is not at its root; a null
        // container hides it.
        screenView.showBackButton = parentContainer?.isAtRoot() == false
        screenView.onNotificationsActionClicked = { navigateToSecondaryScreen() }
        screenView.onSearchActionClicked = { navigateToTertiaryScreen() }
        screenView.onManagerActionClicked = { navigateToQuaternaryScreen() }
        screenView.onRefreshPulled = { loadIxvario() }
        screenView.onItemClicked = { onItemClicked(it) }
    }

    override fun restoreInsets() {
        super.restoreInsets()

        refreshIfStale()
    }

    override fun dispatchPause() {
        super.dispatchPause()

        refreshIfStale()
    }

    private fun onItemClicked(item: IxvarioLink) {
        // Order matters: opensMembers wins over hasCoordinates, and only types with neither go on
        // to the item or list routes.
        if (item.type.opensMembers()) {
            parentContainer?.push(ValvaRiaPresenter(item.title))
        } else if (item.type.hasCoordinates()) {
            parentContainer?.push(HouseMapItemScreen(item.type, title = item.title))
        } else {
            // A category with a pre-selected item skips the list and opens that item's detail
            // screen directly.
            if (item.singleItemId != null) {
                navigateToItem(item.type, item.singleItemId)
            } else {
                navigateToSingleItem(item.type, item.title)
            }
        }
    }

    private fun navigateToSingleItem(type: ItemType, title: String) {
        // Pushes the list presenter for the type with the category title, passing null as the
        // second argument.
        parentContainer?.push(IxvarioListPresenter.factory(type, null, title))
    }

    private fun navigateToItem(type: ItemType, id: String) {
        parentContainer?.push(ItemDetailScreen(type, id))
    }

    /**
     * Thirty minutes is 1000*60*30 = 1,800,000 ms; a failed load leaves lastLoadedAt unchanged, so
     * the next check loads again.
     */
    private fun refreshIfStale() {
        // Don't refresh when the last load is too short ago
        if (System.currentTimeMillis() - lastLoadedAt > 1000 * 60 * 30) {
            loadIxvario()
        }
    }

    private fun loadIxvario() {
        // Cancelling the previous request first leaves at most one load tracked in request.
        request?.cancel()

        screenView.refreshing = true

        // Each JSON element is parsed into an IxvarioLink, and an unknown type makes that parse
        // throw JSONException.
        request = PagedListRequest2(
            -1,
            path = "ixvario",
            parser = { item: JSONObject -> parseItem(item) },
            authenticated = true,
            onSuccess = { page: Int, items: List<IxvarioLink> -> onItemsLoaded(page, items) },
            onError = { errorString: String, code: Int? -> showLoadError(errorString, code) },
        )
    }

    private fun showLoadError(error: String, code: Int?) {
        screenView.refreshing = false

        screenView.alertHandler = AlertDialog().apply {
            setText(getStringResource(context, StringIds.errorMessage))
            setTitle(getStringResource(context, StringIds.errorTitle))
            setConfirmButton(getStringResource(context, StringIds.retryLabel)) { loadIxvario() }
            setCancelButton(getStringResource(context, StringIds.closeLabel))
        }
    }

    private fun parseItem(item: JSONObject): IxvarioLink {
        return IxvarioLink(item)
    }

    private fun onItemsLoaded(page: Int, items: List<IxvarioLink>) {
        screenView.refreshing = false

        // The page number is not used; each load replaces the whole list.
        screenView.items.replaceAll(items)

        // Stamped only on success, and refreshIfStale measures against this value.
        lastLoadedAt = System.currentTimeMillis()
    }

    override fun onPause() {
        super.onPause()

        screenView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels any load still tracked in request when the screen is destroyed.
        request?.cancel()
    }

    companion object {
        val factory: () -> IxvarioScreen = ::create

        private fun create(): IxvarioScreen {
            return IxvarioScreen()
        }
    }
}
