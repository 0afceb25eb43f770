package app.parsing

/** The name that callers import from `app.parsing`; it stands for app.json.JsonParser. */
typealias JsonParser<T> = app.json.JsonParser<T>
