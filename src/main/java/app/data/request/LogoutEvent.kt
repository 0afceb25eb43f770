package app.data.request

/**
 * Posted on EventBus2 once a logout has cleared the session.
 */
class LogoutEvent
