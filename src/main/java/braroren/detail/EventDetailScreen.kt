package braroren.detail

import app.calendar.detail.CalendarDetailScreen
import app.calendar2.CalendarItem

/**
 * A restaurant (BraroRen) event: the calendar detail screen, with the item and unregister calls
 * made under "braroren" instead of "calendar".
 */
class EventDetailScreen : CalendarDetailScreen {
    constructor(item: CalendarItem) : super(item)
    constructor(itemId: String) : super(itemId)

    override val basePath: String = "braroren"
}
