package app.screens

/**
 * A pending navigation of a ScreenStack. A newer navigation cancels the one still pending.
 */
abstract class ScreenTransition {
    var isCancelled: Boolean = false
        private set

    open fun cancel() {
        isCancelled = true
    }
}
