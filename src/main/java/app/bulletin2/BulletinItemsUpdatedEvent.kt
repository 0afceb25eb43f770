package app.bulletin2

/**
 * Carries the updated copies of bulletins of one type; receivers match them by id.
 */
data class BulletinItemsUpdatedEvent(val bulletinType: BulletinType, val updatedItems: List<Bulletin>)
