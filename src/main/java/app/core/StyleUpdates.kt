package app.core

/** Tells a listener that the app part, and with it the theme, changed. */
object StyleUpdates {
    fun onChange(listener: () -> Unit) = AppPart.setChangedListener(listener)
}
