package app.network

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import app.compose.extensions.cancelCallbacks
import app.compose.extensions.postDelayed
import nl.fentevex.base.networking.requests.NetworkRequest

/**
 * Class that allows network requests to be sent with a timeout by default. If a request is called faster than [timeoutMillis],
 * the data is only loaded at [timeoutMillis] milliseconds.
 *
 * This class makes use of the [loadData] function that needs to be implemented as callback in each calling class.
 *
 * Note: this class needs to be enabled using [enabled] before the callback can be used.
 */
class ThrottledLoader(
    private val timeoutMillis: Long = DateUtils.MINUTE_IN_MILLIS * 5,
    private val enabled : Boolean = false,

    private val loadData: () -> Unit,
) {

    /**
     * Delayed loads run on the main thread, but the undelayed branch of scheduleLoad calls
     * loadData on the caller's thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Currently running [NetworkRequest]
     */
    private var currentRequest: NetworkRequest? = null

    /**
     * Time in milliseconds of the last [restart]
     */
    private var lastLoadTime = 0L

    /**
     * Cancel the current request
     */
    fun cancelRequest() {
        currentRequest?.cancel()
    }

    /**
     * Store the time and schedule the data load.
     */
    fun restart() {
        // With lastLoadTime set to now, scheduleLoad waits the full timeoutMillis, e.g. 300000 ms
        // with the default.
        lastLoadTime = System.currentTimeMillis()
        scheduleLoad()
    }

    /**
     * Cancel data load if scheduled and schedule it again right away
     */
    fun loadImmediately() {
        // Ignores lastLoadTime and does not wait for timeoutMillis.
        scheduleLoad(true)
    }

    /**
     * Replace the current request with the one created by [createRequest]
     */
    fun replaceRequest(createRequest: () -> NetworkRequest) {
        cancelRequest()
        currentRequest = createRequest()
    }

    /**
     * Schedule data load, with or without delay
     */
    fun scheduleLoad(immediate: Boolean = false) {
        // enabled defaults to false, and then nothing is ever scheduled or loaded.
        if (!enabled) return

        // Dropping earlier posts first keeps repeated calls from stacking several loads.
        cancelScheduled()

        val timeSinceLastLoad = System.currentTimeMillis() - lastLoadTime
        // E.g. a 300000 ms timeout with a restart 120000 ms ago waits 180000 ms. Before any
        // restart, lastLoadTime is 0 and the load runs at once.
        val timeToWait = timeoutMillis - timeSinceLastLoad

        when {
            // Load data on main thread right away
            immediate -> handler.post {
                loadData()
            }
            // Schedule data load when timeout has passed
            timeToWait > 0 -> handler.postDelayed(timeToWait) {
                loadData()
            }
            // Immediately load data
            else -> loadData()
        }
    }

    /**
     * Cancel scheduled data load, if it is planned
     */
    fun cancelScheduled() {
        handler.cancelCallbacks()
    }
}
