package app.dating.matchdetail

/**
 * Posted on EventBus2 when the matches changed (a swipe made a match); the matches list reloads.
 */
class DrasaLixUpdatedEvent
