package common

/** Names that callers import from `common`; each stands for the class in app.core. */
typealias AppConfig = app.core.AppConfig
