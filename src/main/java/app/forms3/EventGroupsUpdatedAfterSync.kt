package app.forms3

/**
 * Posted on EventBus2 when the user's groups changed (groups saved in the group editor, a user
 * followed); open profiles reload.
 */
class EventGroupsUpdatedAfterSync
