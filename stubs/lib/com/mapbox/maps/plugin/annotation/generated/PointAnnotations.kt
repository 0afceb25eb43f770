// Stand-in for Mapbox Maps v10 point annotations (the registry doesn't serve the library): markers as tappable child views of the map.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

class PointAnnotation internal constructor(
    val id: Long,
    val point: Point,
    val data: JsonElement?,
    val iconImageBitmap: Bitmap?,
    val iconAnchor: IconAnchor?,
    val iconOffset: List<Double>?,
) {
    val featureIdentifier: String get() = id.toString()
}

class PointAnnotationOptions {
    private var point: Point? = null
    private var iconAnchor: IconAnchor? = null
    private var iconImage: Bitmap? = null
    private var iconOffset: List<Double>? = null
    private var data: JsonElement? = null

    fun withPoint(point: Point): PointAnnotationOptions = apply { this.point = point }
    fun withIconAnchor(iconAnchor: IconAnchor): PointAnnotationOptions = apply { this.iconAnchor = iconAnchor }
    fun withIconImage(iconImage: Bitmap): PointAnnotationOptions = apply { this.iconImage = iconImage }
    fun withIconOffset(iconOffset: List<Double>): PointAnnotationOptions = apply { this.iconOffset = iconOffset }
    fun withData(data: JsonElement): PointAnnotationOptions = apply { this.data = data }
    fun getPoint(): Point? = point

    internal fun build(id: Long): PointAnnotation =
        PointAnnotation(id, point ?: throw IllegalArgumentException("A point annotation needs a point"), data, iconImage, iconAnchor, iconOffset)
}

class PointAnnotationManager internal constructor(private val mapView: MapView) {
    private var nextId = 0L
    private val markers = linkedMapOf<PointAnnotation, View>()
    private val clickListeners = mutableListOf<OnPointAnnotationClickListener>()

    val annotations: List<PointAnnotation> get() = markers.keys.toList()

    /** Each marker becomes an image child of the map; tapping it reaches the click listeners. */
    fun create(options: List<PointAnnotationOptions>): List<PointAnnotation> = options.map { option ->
        val annotation = option.build(nextId++)
        // The marker is an ImageView added to the map with no placement at its point, and
        // iconAnchor and iconOffset go unused, whereas Mapbox draws point annotations as icons in
        // a symbol layer at their point, with anchor and offset applied.
        val marker = ImageView(mapView.context).apply {
            annotation.iconImageBitmap?.let { setImageBitmap(it) }
            contentDescription = "marker ${annotation.point}"
            setOnClickListener { clickListeners.toList().any { it.onAnnotationClick(annotation) } }
        }
        mapView.addView(marker)
        markers[annotation] = marker
        annotation
    }

    fun deleteAll() {
        markers.values.forEach { mapView.removeView(it) }
        markers.clear()
    }

    fun addClickListener(listener: OnPointAnnotationClickListener): Boolean = clickListeners.add(listener)
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager = PointAnnotationManager(mapView)
