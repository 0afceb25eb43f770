package app.photoalbums

/** Posted on EventBus2 once a photo order was placed and acknowledged; the album clears its selection. */
class OrderDismissedEvent
