package app.tracking.config

/** The headers the tracker sends to identify the app, built with [Builder]. */
class LoginConfig private constructor(val headers: Map<String, String>) {
    class Builder {
        private val headers = LinkedHashMap<String, String>()

        fun add(name: String, value: String) = apply { headers[name] = value }

        fun build() = LoginConfig(headers.toMap())
    }
}
