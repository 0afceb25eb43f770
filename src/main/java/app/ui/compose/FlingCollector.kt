/*
 * Follows one pointer gesture from the first down until no pointer is pressed or any change in an
 * event is consumed, and feeds per-event centroid, pan, zoom and rotation deltas to content.
 * Deltas are summed until the pan distance, zoom or rotation arc length passes the touch slop, and
 * from then on each event is reported directly. createAndInvoke is a member extension, so it runs
 * inside an AwaitPointerEventScope, as collectFling does.
 */
package app.ui.compose

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.PI
import kotlin.math.abs

internal class FlingCollector(
    private val reverse: Boolean,
    private val content: (centroid: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
) {

    suspend fun AwaitPointerEventScope.createAndInvoke() {
        var angle = 0f
        var zoom = 1f
        var pan = Offset.Zero
        var isTransforming = false
        var isPanning = false
        val touchSlop = viewConfiguration.touchSlop

        // requireUnconsumed = false starts tracking even if another handler already consumed the
        // down.
        awaitFirstDown(requireUnconsumed = false)

        do {
            val event = awaitPointerEvent()
            val canceled = event.changes.any { it.isConsumed }

            if (!canceled) {
                val zoomDiff = event.calculateZoom()
                val rotationDiff = event.calculateRotation()
                val panDiff = event.calculatePan()

                if (!isTransforming) {
                    zoom *= zoomDiff
                    angle += rotationDiff
                    pan += panDiff

                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                    // Zoom and rotation become pixel distances: zoom 1.1 with centroid size 100
                    // gives 10 px, and 10 degrees gives about 17.5 px of arc.
                    val zoomMotion = abs(1 - zoom) * centroidSize
                    val rotationMotion = abs(PI.toFloat() * angle * centroidSize / 180f)
                    val panMotion = pan.getDistance()

                    if (zoomMotion > touchSlop || rotationMotion > touchSlop || panMotion > touchSlop) {
                        // Rotation is ignored when only panning/zooming moved past the slop
                        isPanning = reverse && rotationMotion < touchSlop
                        // Stays true for the rest of the gesture; deltas summed before this event
                        // are never reported, only this event's own deltas.
                        isTransforming = true
                    }
                }

                if (isTransforming) {
                    val centroid = event.calculateCentroid(useCurrent = false)
                    val effectiveAngle = if (isPanning) 0f else rotationDiff

                    // Events with no rotation, zoom or pan change are not reported.
                    if (effectiveAngle != 0f || zoomDiff != 1f || panDiff != Offset.Zero) {
                        content(centroid, panDiff, zoomDiff, effectiveAngle)
                    }
                }
            }
        } while (!canceled && event.changes.any { it.pressed })
    }
}
