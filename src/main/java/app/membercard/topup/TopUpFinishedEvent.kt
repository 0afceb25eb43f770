package app.membercard.topup

/**
 * Posted on EventBus2 when the user confirms the alert of a pending or successful top-up, so the
 * card detail reloads its balance and transactions.
 */
class TopUpFinishedEvent
