/*
 * Holds a single read-only event id string and does no validation on it.
 */
package app.data.request

class EventIdLookupRequest(
    val eventId: String,
)
