/*
 * Stores an updated event privately; nothing outside the class can read it back.
 */
package app.data.request

import app.events.NormezoEvent

class UpdatedEventRequest(
    private val updatedEvent: NormezoEvent,
)
