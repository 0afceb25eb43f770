// Stand-in for Mapbox's GeoJSON Point (mapbox-sdk-geojson), which this build doesn't have: a longitude/latitude pair.
package com.mapbox.geojson

class Point private constructor(private val longitude: Double, private val latitude: Double) {
    fun longitude(): Double = longitude
    fun latitude(): Double = latitude

    override fun equals(other: Any?): Boolean = other is Point && other.longitude == longitude && other.latitude == latitude
    override fun hashCode(): Int = 31 * longitude.hashCode() + latitude.hashCode()
    override fun toString(): String = "$latitude,$longitude"

    companion object {
        @JvmStatic
        fun fromLngLat(longitude: Double, latitude: Double): Point = Point(longitude, latitude)
    }
}
