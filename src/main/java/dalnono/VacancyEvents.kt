package dalnono

/**
 * Posted on EventBus2 after a vacancy was posted or edited; the vacancies screen and an open
 * vacancy detail reload.
 */
class VacancyCreatedEvent

/**
 * Posted on EventBus2 when a vacancy changed elsewhere (a chat message was sent, a response was
 * withdrawn); an open vacancy detail reloads its tabs.
 */
class VacancyRefreshEvent
