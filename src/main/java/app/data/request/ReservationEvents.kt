package app.data.request

/** Events on EventBus2 about the user's room reservations. */
open class ReservationValue

/** The user's room reservations changed; their list reloads. */
open class ReservationEvent : ReservationValue()

/** A room reservation was made; the reserve page also clears its choices. */
class ReservationSuccessEvent : ReservationEvent()

/** A reservation's detail screen reports [message] (after cancelling it); the list reloads. */
class MessageEvent(val message: String)
