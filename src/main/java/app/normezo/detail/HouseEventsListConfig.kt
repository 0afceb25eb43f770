/*
 * Builds an EventDayGuest list config from each item's day label, date and date key, with isFull
 * false.
 */
package app.normezo.detail

import app.ui.compose.EventListConfig
import app.events.EventDayGuest

class HouseEventsListConfig : EventListConfig<EventDayGuest>(
    { it.dayLabel },
    { it.date },
    { it.dateKey }
) {
    override val isFull = false
}
