/*
 * Converts between the app's LocationCommon types and Mapbox compat location types. Callbacks
 * become anonymous LocationEngineCallback objects that wrap each success result in a
 * LocationCommonResult and pass failures through unchanged. Requests are rebuilt field by field,
 * with the interval as the builder's base.
 */
package location.compat

import com.mapbox.common.location.compat.LocationEngineCallback
import com.mapbox.common.location.compat.LocationEngineRequest
import com.mapbox.common.location.compat.LocationEngineResult

object LocationMapper {
    fun wrapResult(result: LocationEngineResult) = createResultWrapper(result)

    fun toEngineCallback(callback: LocationCommonCallback) = createEngineCallback(callback)

    fun toEngineRequest(request: LocationCommonRequest) = createEngineRequest(request)

    private fun createResultWrapper(result: LocationEngineResult) =
        LocationCommonResult(result)

    /**
     * Each call returns a new wrapper object, so callers that must remove it later have to keep
     * the instance.
     */
    private fun createEngineCallback(
        callback: LocationCommonCallback
    ) = object : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(result: LocationEngineResult) {
            callback.onSuccess(wrapResult(result))
        }

        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }
    }

    /**
     * Interval, fastest interval, priority, displacement and max wait time are copied one to one.
     */
    private fun createEngineRequest(request: LocationCommonRequest) =
        LocationEngineRequest.Builder(request.interval)
            .setFastestInterval(request.fastestInterval)
            .setPriority(request.priority)
            .setDisplacement(request.displacement)
            .setMaxWaitTime(request.maxWaitTime)
            .build()
}
