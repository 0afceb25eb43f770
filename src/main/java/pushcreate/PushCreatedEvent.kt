package pushcreate

/** Posted on EventBus2 once a push has been sent, so the list of sent pushes reloads. */
class PushCreatedEvent
