package app.events.updates

/**
 * Posted on EventBus2 once the logged-in freshman has checked in to an event, so the check-in
 * lists reload.
 */
class CheckInEvent
