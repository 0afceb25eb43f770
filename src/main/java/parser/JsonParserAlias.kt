package parser

/** The name that callers import from `parser`; it stands for app.json.JsonParser. */
typealias JsonParser<T> = app.json.JsonParser<T>
