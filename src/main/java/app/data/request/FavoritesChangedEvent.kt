package app.data.request

/**
 * Posted on EventBus2 after a Normezo house or freshman was added to or removed from the user's
 * favourites, so the lists that put favourites first reload.
 */
class FavoritesChangedEvent
