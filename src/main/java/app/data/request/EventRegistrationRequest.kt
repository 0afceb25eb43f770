/*
 * Bundles an event id with a registration request; the request is private, so the id is the only
 * value visible outside the class.
 */
package app.data.request

import app.events.RegistrationRequest

class EventRegistrationRequest(
    val eventId: String,
    private val registrationRequest: RegistrationRequest,
)
