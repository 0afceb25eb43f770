package app.membercard

/**
 * Posted on EventBus2 when the user's card list changed on the server (a card was registered), so
 * the card list loads again.
 */
class CardListView
