package app.tracking

import android.content.Context
import app.tracking.config.LoginConfig
import app.util.Logger

/** Usage tracking: collects events with the app's identifying headers until they are flushed. */
object Tracker {
    var loginConfig: LoginConfig? = null
        private set
    private val pending = mutableListOf<String>()

    fun setup(context: Context, loginConfig: LoginConfig?) {
        this.loginConfig = loginConfig
        track("start ${context.packageName}")
    }

    fun track(event: String) {
        synchronized(pending) { pending += event }
    }

    /** Hands over the events collected so far and starts a new batch. */
    fun drain(): List<String> = synchronized(pending) { pending.toList().also { pending.clear() } }

    fun log(events: List<String>) = events.forEach { Logger.log("track: $it ${loginConfig?.headers.orEmpty()}") }
}
