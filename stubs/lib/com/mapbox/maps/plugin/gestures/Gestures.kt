// Stand-in for Mapbox Maps v10 gestures (the registry doesn't serve the library): map click listeners.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

fun MapboxMap.addOnMapClickListener(onMapClickListener: OnMapClickListener) {
    mapClickListeners += onMapClickListener
}
