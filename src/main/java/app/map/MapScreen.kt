/*
 * Shows map entries in a lazily built view and fetches them by creating a paged list request for
 * the "map" path. It keeps one request reference, cancelling the previous one before each new
 * load. Resume and inset restoration reload only when the last successful load is more than thirty
 * minutes old, so a failed load leaves the timestamp unchanged and is tried again on the next
 * resume. An error clears the loading flag and attaches an alert whose confirm button loads again.
 * Pausing detaches that alert, and destroying the screen cancels the request.
 */
package app.map

import app.compose.extensions.replaceAll
import app.compose.extensions.navigateToSecondaryScreen
import app.core.AlertDialog
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ListRequest
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

class MapScreen : DeferredActionScreen() {

    private val mapView = lazy { createMapView() }
    private var currentRequest: PagedListRequest2<MapItem>? = null
    /**
     * Stays zero until the first successful load, so the first staleness check always loads; only
     * onItemsLoaded sets it.
     */
    private var lastLoadedAt = 0L

    override fun createView() = mapView.value

    override fun restoreInsets() {
        super.restoreInsets()
        reloadIfStale()
    }

    override fun dispatchResume() {
        super.dispatchResume()
        reloadIfStale()
    }

    override fun onPause() {
        super.onPause()
        mapView.value.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        currentRequest?.cancel()
    }
    private fun reloadIfStale() {
        val now = System.currentTimeMillis()

        // Example: loaded at 1,000,000 ms and checked at 2,900,000 ms gives 1,900,000, which is
        // above 1,800,000, so it reloads.
        if (now - lastLoadedAt > Constants.staleness) {
            loadMapItems()
        }
    }

    private fun loadMapItems() {
        // Cancels the earlier request before the only reference to it is replaced.
        currentRequest?.cancel()
        mapView.value.isLoading = true
        currentRequest = PagedListRequest2(
            pageSize = -1,
            path = "map",
            parser = ::parseMapItem,
            onSuccess = ::onItemsLoaded,
            onError = ::showLoadError
        )
    }

    private fun parseMapItem(jsonObject: JSONObject): MapItem {
        return MapItem(jsonObject)
    }

    private fun onItemsLoaded(page: Int, items: List<MapItem>) {
        mapView.value.isLoading = false
        mapView.value.mapItems.replaceAll(items)
        lastLoadedAt = System.currentTimeMillis()
    }

    private fun showLoadError(error: String, status: Int?) {
        val view = mapView.value
        view.isLoading = false
        view.alertHandler = AlertDialog().apply {
            setText(getStringResource(context, StringIds.S4))
            setTitle(getStringResource(context, StringIds.R4))
            setConfirmButton(getStringResource(context, StringIds.V0)) { retryFromError() }
            setCancelButton(getStringResource(context, StringIds.P0))
        }
    }

    private fun retryFromError() {
        loadMapItems()
    }

    private fun onBackButtonClicked() {
        parentContainer?.pop()
    }

    private fun onNotificationsClicked() {
        navigateToSecondaryScreen()
    }

    private fun createMapView(): MapScreenView {
        return MapScreenView(context, this)
    }

    private object Constants {
        /**
         * Thirty minutes in milliseconds: 1000 * 60 * 30 = 1,800,000.
         */
        const val staleness: Long = 1000 * 60 * 30
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        mapView.value.apply {
            // The back button shows only when the parent container reports that it is not at its
            // root; a null container hides it.
            showBackButton = parentContainer?.isAtRoot() == false
            onBackButtonClicked = this@MapScreen::onBackButtonClicked
            onNotificationsActionClicked = this@MapScreen::onNotificationsClicked
        }
    }
}
