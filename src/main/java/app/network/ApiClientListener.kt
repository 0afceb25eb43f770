package app.network

/**
 * Told by [ApiClient] when the API answered 401, so the app logs out and routes back to its start.
 */
interface ApiClientListener {
    fun onMainRouteRequested()
}
