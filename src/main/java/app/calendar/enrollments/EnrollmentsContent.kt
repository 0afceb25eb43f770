/*
 * Calendar events view for enrollments with isEnabled forced to false.
 */
package app.calendar.enrollments

import calendar.events.CalendarEventsPage
import calendar.events.CalendarEventsView

class EnrollmentsContent(page: CalendarEventsPage) : CalendarEventsView(page) {
    override val isEnabled = false
}
