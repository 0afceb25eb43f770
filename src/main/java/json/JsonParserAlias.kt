package json

/** The name that callers import from `json`; it stands for app.json.JsonParser. */
typealias JsonParser<T> = app.json.JsonParser<T>
