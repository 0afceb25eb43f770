/*
 * Runs gesture detection again and again, building a fresh FlingCollector inside each gesture's
 * pointer scope so its slop and transform state start over every time.
 */
package app.ui.compose

import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

public suspend fun PointerInputScope.collectFling(
    reverse: Boolean = false,
    content: (centroid: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
) {
    forEachGesture {
        awaitPointerEventScope {
            with(FlingCollector(
                reverse = reverse,
                content = content
            )) { createAndInvoke() }
        }
    }
}
