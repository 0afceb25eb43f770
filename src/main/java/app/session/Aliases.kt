package app.session

/** Names that callers import from `app.session`; each stands for the class in app.core. */
typealias UserRole = app.core.UserRole
