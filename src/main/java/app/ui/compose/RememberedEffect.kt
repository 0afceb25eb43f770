package app.ui.compose

import androidx.compose.runtime.RememberObserver

private class RememberedEffect(
    private val remembered: () -> Unit = {},
    private val canRunEffect: () -> Boolean,
    private val effect: () -> Unit,
    private val enabled: Boolean = true
) : RememberObserver {

    // remembered always runs. The effect runs only if enabled and canRunEffect holds at that
    // moment.
    override fun onRemembered() {
        remembered.invoke()
        if (enabled && canRunEffect()) {
            effect()
        }
    }

    // Nothing is undone when the effect is forgotten or abandoned.
    override fun onAbandoned() = Unit
    override fun onForgotten() = Unit
}
