/*
 * Sets up a sectioned list with three lambdas that cast each item to NormezoEvent and read
 * dateKey, dateText and id.
 */
package events

import app.events.NormezoEvent
import app.ui.compose.SectionedListBuilder

class EventFieldBindings : SectionedListBuilder(
    { event -> (event as NormezoEvent).dateKey },
    { event -> (event as NormezoEvent).dateText },
    { event -> (event as NormezoEvent).id }
)
