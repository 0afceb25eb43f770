package dalnono

/**
 * Posted on EventBus2 when a vacancy changed (posted or edited, a chat message was sent, a response
 * was withdrawn); the vacancies screen and an open vacancy detail reload.
 */
class VacancyRefreshEvent

/** The same event, by the name the vacancy form and the vacancies screen use. */
typealias VacancyCreatedEvent = VacancyRefreshEvent
