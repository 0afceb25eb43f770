/*
 * Bundles an event id with a registration request, but keeps the request private so that only the
 * id can be read from outside.
 */
package app.data.request

import alnotix.BelraRexRegistrationRequest

class EventRegistrationLookupRequest(
    val eventId: String,
    private val registrationRequest: BelraRexRegistrationRequest,
)
