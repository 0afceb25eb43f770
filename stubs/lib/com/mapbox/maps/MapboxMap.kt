// Stand-in for Mapbox Maps v10 (com.mapbox.maps), which the registry doesn't serve and whose renderer can't run here: map, camera, view.
package com.mapbox.maps

import android.content.Context
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.viewannotation.ViewAnnotationManager

class CameraOptions private constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        fun center(center: Point?): Builder = apply { this.center = center }
        fun zoom(zoom: Double?): Builder = apply { this.zoom = zoom }
        fun build(): CameraOptions = CameraOptions(center, zoom)
    }
}

/** Keeps the style and camera it is given; nothing is drawn. */
class MapboxMap internal constructor() {
    var styleUri: String? = null
        private set
    var cameraState: CameraOptions = CameraOptions.Builder().build()
        private set
    internal val mapClickListeners = mutableListOf<OnMapClickListener>()

    fun loadStyleUri(styleUri: String) {
        this.styleUri = styleUri
    }

    /** Fields the options leave out keep their current value. */
    fun setCamera(cameraOptions: CameraOptions) {
        cameraState = CameraOptions.Builder()
            .center(cameraOptions.center ?: cameraState.center)
            .zoom(cameraOptions.zoom ?: cameraState.zoom)
            .build()
    }
}

/**
 * The map view: markers and view annotations are its child views, so they can be seen and
 * tapped; a tap on the map itself reaches the map click listeners at the camera's center.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val mapboxMap = MapboxMap()
    val viewAnnotationManager = ViewAnnotationManager(this)

    init {
        setOnClickListener {
            mapboxMap.cameraState.center?.let { center -> mapboxMap.mapClickListeners.toList().forEach { it.onMapClick(center) } }
        }
    }

    fun getMapboxMap(): MapboxMap = mapboxMap
}

enum class ViewAnnotationAnchor { CENTER, TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

class ViewAnnotationOptions private constructor(
    val geometry: Point?,
    val associatedFeatureId: String?,
    val anchor: ViewAnnotationAnchor?,
    val offsetY: Int?,
) {
    class Builder {
        private var geometry: Point? = null
        private var associatedFeatureId: String? = null
        private var anchor: ViewAnnotationAnchor? = null
        private var offsetY: Int? = null
        fun geometry(geometry: Point?): Builder = apply { this.geometry = geometry }
        fun associatedFeatureId(associatedFeatureId: String?): Builder = apply { this.associatedFeatureId = associatedFeatureId }
        fun anchor(anchor: ViewAnnotationAnchor?): Builder = apply { this.anchor = anchor }
        fun offsetY(offsetY: Int?): Builder = apply { this.offsetY = offsetY }
        fun build(): ViewAnnotationOptions = ViewAnnotationOptions(geometry, associatedFeatureId, anchor, offsetY)
    }
}
