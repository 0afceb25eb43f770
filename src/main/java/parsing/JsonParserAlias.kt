package parsing

/** The name that callers import from `parsing`; it stands for app.json.JsonParser. */
typealias JsonParser<T> = app.json.JsonParser<T>
