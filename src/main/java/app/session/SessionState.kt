package app.session

/** The stored settings as the app found them at start, updated when they are loaded again. */
object SessionState {
    var values: Map<String, *> = emptyMap<String, Any>()
        private set

    fun update(values: Map<String, *>) {
        this.values = values
    }
}
