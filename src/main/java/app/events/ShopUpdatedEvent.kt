package app.events

/**
 * Posted on EventBus2 after an order was placed, so the shop list loads again with the stock left.
 */
class ShopUpdatedEvent
