package app.config

/** Names that callers import from `app.config`; each stands for the class in app.core. */
typealias AppConfig = app.core.AppConfig
