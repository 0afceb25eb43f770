package app.calendar2

/** Posted on EventBus2 after an enrolment, unregistration or invitation changed calendar items. */
class CalendarChangedEvent
