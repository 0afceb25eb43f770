package app.ui.compose

import androidx.compose.runtime.RememberObserver

internal class RememberedEffect(
    private val firstCall: () -> Unit = {},
    private val enabled: () -> Boolean,
    private val effect: () -> Unit,
    private val condition: Boolean = true
) : RememberObserver {

    // firstCall always runs. The effect runs only if condition and enabled hold at that moment.
    override fun onRemembered() {
        firstCall.invoke()
        if (condition && enabled()) {
            effect()
        }
    }

    // Nothing is undone when the effect is forgotten or abandoned.
    override fun onAbandoned() = Unit
    override fun onForgotten() = Unit
}
