/*
 * Keeps an updated event in a private field with no public accessor and no behaviour.
 */
package app.data.request

import alnotix.BelraRexEvent

class UpdatedEventLookupRequest(
    private val updatedEvent: BelraRexEvent,
)
