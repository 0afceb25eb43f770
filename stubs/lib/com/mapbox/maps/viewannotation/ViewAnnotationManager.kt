// Stand-in for Mapbox Maps v10 view annotations (the registry doesn't serve the library): views shown over the map.
package com.mapbox.maps.viewannotation

import android.view.View
import android.view.ViewGroup
import com.mapbox.maps.MapView
import com.mapbox.maps.ViewAnnotationOptions

class ViewAnnotationManager(private val mapView: MapView) {
    private val options = mutableMapOf<View, ViewAnnotationOptions>()

    /** The annotations shown now and where they are anchored. */
    val annotations: Map<View, ViewAnnotationOptions> get() = options.toMap()

    fun addViewAnnotation(view: View, options: ViewAnnotationOptions) {
        (view.parent as? ViewGroup)?.removeView(view)
        mapView.addView(view)
        this.options[view] = options
    }

    fun removeViewAnnotation(view: View): Boolean {
        mapView.removeView(view)
        return options.remove(view) != null
    }
}
