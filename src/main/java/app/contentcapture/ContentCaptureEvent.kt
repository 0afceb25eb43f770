/*
 * Immutable record of one content-capture event; its structure may be null.
 */
package app.contentcapture

import app.compat.StructureCompat

internal data class ContentCaptureEvent(
    val id: Int,
    val timestamp: Long,
    val type: EventType,
    val structureCompat: StructureCompat?
)
