/*
 * Adapts a Mapbox compat LocationEngine to the LocationCommonEngine interface, converting requests
 * and callbacks through LocationMapper. Update callbacks are wrapped once and kept in callbacks,
 * so removeUpdates can hand the engine the same wrapper it registered. Last-location callbacks are
 * wrapped fresh for each call and never stored.
 */
package location.compat

import android.os.Looper
import com.mapbox.common.location.compat.LocationEngine
import com.mapbox.common.location.compat.LocationEngineCallback
import com.mapbox.common.location.compat.LocationEngineResult

class LocationEngineCommonCompat(compatEngine: LocationEngine) : LocationCommonEngine {

    private val engine = compatEngine

    private val callbacks =
        HashMap<LocationCommonCallback, LocationEngineCallback<LocationEngineResult>>()

    override fun requestLastLocation(callback: LocationCommonCallback) {
        val action = LocationMapper.toEngineCallback(callback)
        engine.getLastLocation(action)
    }

    override fun requestUpdates(
        request: LocationCommonRequest,
        callback: LocationCommonCallback,
        looper: Looper?
    ) {
        // A callback requested twice reuses its stored wrapper, so the engine sees the same object
        // both times.
        val action = callbacks.getOrPut(callback) {
            LocationMapper.toEngineCallback(callback)
        }

        val targetRequest = LocationMapper.toEngineRequest(request)

        engine.requestLocationUpdates(targetRequest, action, looper)
    }

    override fun removeUpdates(callback: LocationCommonCallback) {
        // An unknown or already removed callback returns without calling the engine.
        val action = callbacks.remove(callback) ?: return
        engine.removeLocationUpdates(action)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Two adapters are equal only when they share the engine and hold equal callback maps.
        if (javaClass != other?.javaClass) return false

        other as LocationEngineCommonCompat

        if (engine != other.engine) return false
        if (callbacks != other.callbacks) return false

        return true
    }

    override fun hashCode(): Int {
        // For an engine hash of 7 and a callbacks hash of 3, the result is 7 * 31 + 3 = 220.
        return engine.hashCode() * 31 + callbacks.hashCode()
    }

    override fun toString(): String {
        return "LocationEngineCommonCompat(compatEngine=$engine, callbacks=$callbacks)"
    }
}
