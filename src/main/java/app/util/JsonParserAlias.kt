package app.util

/** The name that callers import from `app.util`; it stands for app.json.JsonParser. */
typealias JsonParser<T> = app.json.JsonParser<T>
