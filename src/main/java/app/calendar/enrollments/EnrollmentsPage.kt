/*
 * Calendar events page for enrollments with the fixed key "calendar/enrollments", an enrollments
 * content view and a title taken from string resources.
 */
package app.calendar.enrollments

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.main.StringIds
import app.util.getStringResource
import calendar.events.CalendarEventsPage
import calendar.events.CalendarEventsView

open class EnrollmentsPage(context: Context, lifecycleOwner: LifecycleOwner) : CalendarEventsPage(context, lifecycleOwner) {
    override val key = "calendar/enrollments"
    /**
     * Lazy, so the content is built on first access, after the page exists.
     */
    override val listContent: CalendarEventsView by lazy {
        EnrollmentsContent(this)
    }

    override fun getTitle(context: Context) = getStringResource(context, StringIds.enrollmentsTitle)
}
