package app.core

/** Tells listeners that the app config (AppConfig.settings) changed. */
object ConfigUpdates {
    private val listeners = mutableListOf<() -> Unit>()

    fun onChange(listener: () -> Unit) {
        listeners += listener
    }

    fun notifyChanged() = listeners.toList().forEach { it() }
}
