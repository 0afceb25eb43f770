package app.data.request

/**
 * Posted on EventBus2 once a login from inside the app has succeeded.
 */
class LoginSuccessEvent
