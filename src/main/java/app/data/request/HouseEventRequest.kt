/*
 * Pairs a house id with an event; only the id is exposed, and the event stays private to the
 * instance.
 */
package app.data.request

import app.events.NormezoEvent

class HouseEventRequest(
    val houseId: String,
    private val event: NormezoEvent,
)
