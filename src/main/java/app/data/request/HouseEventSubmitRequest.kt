/*
 * Pairs a house id with an event; the id is public, while the event is held privately and has no
 * accessor.
 */
package app.data.request

import alnotix.BelraRexEvent

class HouseEventSubmitRequest(
    val houseId: String,
    private val event: BelraRexEvent,
)
