package app.bulletin2

/**
 * Items are untyped, so receivers must check element types.
 */
data class BulletinItemsUpdatedEvent(val bulletinType: BulletinType, val updatedItems: List<*>)
