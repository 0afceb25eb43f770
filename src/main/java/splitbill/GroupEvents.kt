package splitbill

/** Posted on EventBus2 when the user created a split-bill group; the groups list reloads. */
class GroupCreatedEvent

/**
 * Posted on EventBus2 when a group changed for the user (left, accepted or rejected); the groups
 * list reloads.
 */
class GroupUpdatedEvent
