package app.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Global class that keeps track of listeners of the 'logged out' action.
 */
class ApiClient private constructor(
    val context: Context,
    interceptor: Interceptor?,
) {
    /**
     * Does nothing when no listener is set.
     */
    fun notifyListener() {
        listener?.onMainRouteRequested()
    }

    companion object {
        /**
         * client throws UninitializedPropertyAccessException until init has run.
         */
        private lateinit var instance: ApiClient

        val client: ApiClient
            @Synchronized get() = instance

        /**
         * Init the instance with the given [context]. After this call the instance can be fetched
         * using [client].
         */
        @Synchronized
        fun init(context: Context, interceptor: Interceptor? = null) {
            // Keeps only the application context, so the singleton never holds an Activity.
            instance = ApiClient(context.applicationContext, interceptor)
        }

        /**
         * Check if the request should still be tried again. It will not retry if there are no items or if
         * all retries are done
         */
        fun shouldRetry(itemCount: Int, retries: Int, maxRetries: Int, minItems : Int = 20) : Boolean {
            // Example with minItems 20: 25 items and 2 of 3 retries gives true, 10 items gives
            // false, and 3 of 3 retries gives false. A negative maxRetries never stops on the
            // retry count.
            return when {
                // we have no items
                itemCount == 0 -> false

                // all retries are done
                maxRetries in 0..retries -> false

                // otherwise retry if we have at least [minItems] items
                else -> itemCount >= minItems
            }
        }

        /**
         * Call [needsRefresh] if more than half an hour has passed since [lastRefresh]
         */
        fun runIfStale(lastRefresh: Long, needsRefresh: () -> Unit) {
            // Half an hour is 1800000 ms and the check is strict. A lastRefresh of 0 always
            // triggers.
            if (System.currentTimeMillis() - lastRefresh > (((1000 * 60L) * 60)) / 2) {
                needsRefresh()
            }
        }
    }

    /**
     * Access to communicate with the server
     */
    val httpClient: OkHttpClient

    /**
     * Listener to notify when there was an incoming request that something changed
     */
    private var listener: ApiClientListener? = null

    init {
        // Create logging interceptor to debug network requests
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.BODY)
            // Keep the access token out of the logs
            redactHeader("Authorization")
        }

        // The logging interceptor is an application interceptor, so it logs requests before the
        // network interceptor changes them.
        httpClient = OkHttpClient.Builder()
            .apply {
                interceptor?.let { addNetworkInterceptor(it) }
                addInterceptor(loggingInterceptor)
            }
            .build()
    }

    /**
     * Register the given [listener] (removes the old one, if present). The listener will
     * be notified when a 'logged out' event has occurred.
     */
    fun setListener(listener: ApiClientListener?) {
        // Holds one listener only, and passing null removes it.
        this.listener = listener
    }
}
