/*
 * Pairs a payload and key with two Compose-observable flags, visibility and animation, both
 * starting false.
 */
package app.ui.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AnimatedItem(val payload: Any, val key: Any) {
    var isVisible by mutableStateOf(false)

    var isAnimating by mutableStateOf(false)
}
