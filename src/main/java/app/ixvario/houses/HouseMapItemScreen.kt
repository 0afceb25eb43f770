/*
 * Shows a paged list of houses for one item type and optional parent node, and can switch to a
 * Mapbox map that marks each house that has coordinates. installInsetsListener sets up the view,
 * the annotation managers, the camera and the listeners, so it must run before any map method
 * touches the lateinit fields. The list fills through reload and a NodeListRequest, while the map
 * loads its houses through a separate request into mapItems, which refreshAnnotations turns into
 * markers. Tapping a marker attaches a shared info view to it, and tapping that view or a list row
 * opens either a nested screen of this class or a detail screen. An EventBus listener registered
 * at setup and removed in onDestroy swaps in changed items.
 */
package app.ixvario.houses

import ixvario.screen.IxvarioItem
import app.ixvario.detail.ItemDetailScreen
import app.ixvario.list.NodeListRequest
import app.compose.extensions.navigateToTertiaryScreen
import app.compose.extensions.replaceAll
import app.config.ItemType
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus
import app.main.StringIds
import app.util.getDrawableOrThrow
import app.util.getStringResource
import app.util.isMissing
import app.widgets.InfoView
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.drawable.toBitmap
import com.google.gson.JsonObject
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.viewannotation.ViewAnnotationManager
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen

class HouseMapItemScreen(
    private val itemType: ItemType,
    private val itemId: String? = null,
    private val title: String,
    private val selectedItem: IxvarioItem? = null,
    private val showMapOnStart: Boolean = false,
) : PagedListScreen<Any>() {

    /**
     * Built on first access, which happens through listView.
     */
    private val contentView by lazy {
        createViewModel()
    }

    /**
     * One InfoView serves every marker; showInfoWindow detaches it before attaching it to a new
     * marker.
     */
    private val infoView by lazy {
        createInfoView()
    }

    /**
     * These lateinit fields are set only in installInsetsListener, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mapboxMap: MapboxMap
    lateinit var pointAnnotationManager: PointAnnotationManager
    lateinit var viewAnnotationManager: ViewAnnotationManager
    lateinit var markerBitmap: Bitmap

    override fun installInsetsListener() {
        // Cleared before the base setup runs; the first load is chosen by updateMapVisibility at
        // the end of this method.
        loadOnStart = false
        super.installInsetsListener()
        listView.onSearchActionClicked = {
            startSearch()
        }
        listView.title = title
        // Converted once and shared by every marker created in toAnnotationOptions.
        markerBitmap = context.getDrawableOrThrow(AppConfig.appTheme.images.mapMarkerRes).toBitmap()
        pointAnnotationManager = listView.mapView.annotations.createPointAnnotationManager()
        viewAnnotationManager = listView.mapView.viewAnnotationManager

        val settings = AppConfig.currentUserSettings
        val map = settings.housesMapConfig

        mapboxMap = listView.mapView.getMapboxMap()
        mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v11")
        // The start camera comes from the user's houses map settings; Point.fromLngLat takes
        // longitude first.
        val options = CameraOptions.Builder()
            .zoom(map.zoomLevel)
            .center(Point.fromLngLat(map.longitude, map.latitude))
            .build()
        mapboxMap.setCamera(options)
        // Both handlers return true: a marker tap opens its info window and a tap on empty map
        // closes it.
        pointAnnotationManager.addClickListener(OnPointAnnotationClickListener(::onAnnotationClick))
        mapboxMap.addOnMapClickListener(::onMapClick)

        // A selected item forces the map on so focusOnAnnotation can show it; otherwise
        // showMapOnStart decides.
        if (selectedItem != null) {
            listView.showMap = true
        } else
            if (showMapOnStart) {
                listView.showMap = true
            }

        listView.onSwitchedMapView = ::onSwitchMapView

        // The cast is needed because the bus stores (List<Any>) -> Unit; onDestroy removes a
        // reference built the same way.
        EventBus.listeners()
            .getOrPut(IxvarioItem::class) {
                mutableListOf()
            }
            .add(::onItemsUpdated as (List<Any>) -> Unit)

        // Starts the first load for whichever view, map or list, is visible.
        updateMapVisibility()
    }

    override val listView get() = contentView

    private fun refreshAnnotations() {
        // All markers are cleared first, so repeated calls never leave duplicates.
        pointAnnotationManager.deleteAll()
        pointAnnotationManager.create(
            listView.mapItems
                .filter {
                    // An item is dropped when either of its coordinates is missing.
                    !it.latitude.isMissing() && !it.longitude.isMissing()
                }
                .map(::toAnnotationOptions)
        )
        // After a rebuild, a selectedItem gets its marker focused and its info window opened.
        focusOnAnnotation()
    }

    /**
     * Reads title, subtitle and houseId back from the JSON written by toAnnotationOptions; a parse
     * exception or missing id ends with an empty id and no view is shown.
     */
    private fun showInfoWindow(annotation: PointAnnotation) {
        removeInfoView()
        var infoTitle = ""
        var infoSubtitle = ""
        val itemId = try {
            val data = annotation.data?.asJsonObject
            infoTitle = data?.get("title")?.asString ?: ""
            infoSubtitle = data?.get("subtitle")?.asString ?: ""
            data?.get("houseId")?.asString ?: ""
        } catch (e: Exception) {
            ""
        }
        if (itemId.isEmpty()) {
            return
        }
        // The house must still be in mapItems; if it is not, nothing is shown.
        val item = listView.mapItems.firstOrNull { it.id == itemId } ?: return

        infoView.title = infoTitle
        infoView.subtitle = infoSubtitle
        infoView.setOnClickListener {
            onInfoClick(item, it)
        }
        // Both specs 0 mean MeasureSpec.UNSPECIFIED, so the view reports its natural size, which
        // becomes its layout size.
        infoView.measure(0, 0)
        infoView.layoutParams =
            FrameLayout.LayoutParams(infoView.measuredWidth, infoView.measuredHeight)
        // The view is bottom-anchored at the marker point and offset by the marker bitmap's
        // height, or 0 when it has none.
        val options = ViewAnnotationOptions.Builder()
            .geometry(annotation.point)
            .associatedFeatureId(annotation.featureIdentifier)
            .anchor(ViewAnnotationAnchor.BOTTOM)
            .offsetY(annotation.iconImageBitmap?.height ?: 0)
            .build()

        viewAnnotationManager.addViewAnnotation(infoView, options)
    }

    private fun onInfoClick(item: IxvarioItem, view: View) {
        onItemClicked(item)
    }

    private fun updateMapVisibility() {

        // Only an empty data set for the visible view triggers a load, so switching back and forth
        // keeps data already loaded.
        if (listView.showMap && listView.mapItems.isEmpty()) {
            loadMapItems()
        } else
            if (!listView.showMap && listView.items.isEmpty()) {
                reload(true)
            }
    }

    private fun createViewModel() = HousesScreenView(context, this)

    private fun createInfoView() = InfoView(context)

    /**
     * Longitude comes first in the point, and the data keys are the ones showInfoWindow reads
     * back.
     */
    private fun toAnnotationOptions(item: IxvarioItem) =
        PointAnnotationOptions()
            .withPoint(Point.fromLngLat(item.longitude, item.latitude))
            .withIconAnchor(IconAnchor.BOTTOM)
            .withIconImage(markerBitmap)
            .withIconOffset(listOf(0.0, 5.0))
            .withData(
                JsonObject().apply {
                    addProperty("title", item.title)
                    addProperty("subtitle", item.subtitle)
                    addProperty("houseId", item.id)
                }
            )


    private fun loadMapItems() {
        listView.isLoadingOverlay = true
        // Asks the houses path with map=true and pageSize -1; results go to onMapItemsLoaded and
        // failures to onLoadError.
        val request = PagedListRequest2(
            pageSize = -1,
            onSuccess = ::onMapItemsLoaded,
            onError = ::onLoadError,
            path = "houses",
            parameters = listOf("map" to "true"),
            parser = IxvarioItem.factory::invoke
        )
        this.request = request
    }

    private fun onMapItemsLoaded(page: Int, items: List<IxvarioItem>) {
        listView.isLoadingOverlay = false
        // Replaces the map items and then rebuilds the markers from them.
        listView.mapItems.replaceAll(items)
        refreshAnnotations()
    }

    private fun onLoadError(message: String, responseCode: Int?) {
        showErrorAlert()
    }

    /**
     * The retry button reloads only the map items, not the list.
     */
    private fun showErrorAlert() {
        listView.isLoadingOverlay = false
        val alert = AlertDialog().apply {
            setText(context.getStringResource(StringIds.loadErrorText))
            setTitle(context.getStringResource(StringIds.loadErrorTitle))
            setConfirmButton(context.getStringResource(StringIds.retry)) {
                retryLoad()
            }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }
        listView.alertHandler = alert
    }

    private fun retryLoad() {
        loadMapItems()
    }

    override fun reload(showLoading: Boolean) {
        super.reload(showLoading)

        // The lambda's page parameter shadows the screen's page and is not used by
        // loadItemsResult.
        val request = NodeListRequest(
            itemType = itemType,
            nodeId = itemId,
            pageNumber = page,
            onSuccess = { page, items ->
                loadItemsResult(showLoading, page, items)
            },
            onFailure = { message, responseCode ->
                onItemsError(showLoading, message, responseCode)
            }
        )
        this.request = request
    }

    private fun loadItemsResult(showLoading: Boolean, page: Int, permanentItems: List<IxvarioItem>) {
        onItemsLoaded(showLoading, permanentItems)
    }

    private fun onItemsError(showLoading: Boolean, message: String, responseCode: Int?) {
        showRetryAlert(showLoading)
    }

    /**
     * Hands the item to the typed overload below.
     */
    override fun onItemClicked(item: Any) {
        // Any item that is not an IxvarioItem throws ClassCastException.
        onItemClicked(item as IxvarioItem)
    }

    private fun startSearch() {
        navigateToTertiaryScreen()
    }

    private fun onAnnotationClick(annotation: PointAnnotation): Boolean {
        showInfoWindow(annotation)
        return true
    }

    private fun onMapClick(point: Point): Boolean {
        removeInfoView()
        return true
    }

    private fun onSwitchMapView() {
        updateMapVisibility()
    }

    protected fun onItemClicked(item: IxvarioItem) {
        // Items with children open a nested screen for that node, with its type and title and no
        // selected item; others open a detail screen. With no parentContainer nothing happens.
        if (item.hasChildren) {
            openHouses(item)
        } else {
            showItemDetails(item)
        }
    }

    private fun openHouses(item: IxvarioItem) {
        parentContainer?.push(HouseMapItemScreen(itemType = item.type, itemId = item.id, title = item.title))
    }

    private fun showItemDetails(item: IxvarioItem) {
        parentContainer?.push(ItemDetailScreen(item))
    }

    /**
     * Only the first incoming item's type is checked, and static types are ignored.
     */
    private fun onItemsUpdated(items: List<IxvarioItem>) {
        val item = items.firstOrNull()
        if (item != null && !item.type.isStatic()) {
            var updates = false
            // Each list item is swapped for an incoming item with the same id that is a different
            // instance; for list [A, B] and update [B'], the result is [A, B'] and updates becomes
            // true.
            val updatedItems = listView.items.map { oldItem ->
                items.firstOrNull { it.id == oldItem.id && it !== oldItem }
                    ?.also {
                        updates = true
                    } ?: oldItem
            }
            if (updates) {
                listView.items.clear()
                listView.items.addAll(updatedItems)
                // Markers are rebuilt from mapItems.
                refreshAnnotations()
            }
        }
    }

    private fun removeInfoView() {
        viewAnnotationManager.removeViewAnnotation(infoView)
    }

    private fun focusOnAnnotation() {
        // Acts only for a selectedItem, matching the marker whose point exactly equals the one
        // built from that item; no match returns early.
        val dataItem = selectedItem ?: return
        val targetPoint = toAnnotationOptions(dataItem).getPoint()
        val markerAnnotation = pointAnnotationManager.annotations.firstOrNull {
            it.point == targetPoint
        } ?: return
        showInfoWindow(markerAnnotation)
        val options = CameraOptions.Builder()
            .zoom(14.0)
            .center(
                Point.fromLngLat(
                    markerAnnotation.point.longitude(),
                    markerAnnotation.point.latitude()
                )
            )
            .build()
        mapboxMap.setCamera(options)

    }

    override fun onDestroy() {
        super.onDestroy()

        // Removes the bus listener so updates stop reaching this destroyed screen.
        EventBus.listeners()
            .getOrPut(IxvarioItem::class) {
                mutableListOf()
            }
            .remove(::onItemsUpdated as (List<Any>) -> Unit)
    }
}
