package events

import app.events.NormezoEvent
import app.ui.compose.SectionedListBuilder

/**
 * The three selectors' order must match the SectionedListBuilder constructor.
 */
class EventFieldBindings : SectionedListBuilder(
    { event: NormezoEvent -> event.dateKey },
    { event: NormezoEvent -> event.dateText },
    { event: NormezoEvent -> event.id }
)
