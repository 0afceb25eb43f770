package core

/** Names that callers import from `core`; each stands for the class in app.core. */
typealias AppConfig = app.core.AppConfig
typealias ConfettiPresets = app.core.ConfettiPresets
