/*
 * Enrollments tab that reuses EnrollmentsPage and opens an EventDetailScreen for the clicked
 * CalendarItem.
 */
package braroren

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.calendar2.CalendarItem
import app.calendar.enrollments.EnrollmentsPage
import braroren.detail.EventDetailScreen

internal class EnrollmentsList(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : EnrollmentsPage(context, lifecycleOwner) {

    override val key: String = "braroren/enrollments"

    override fun handleItemClick(item: CalendarItem) {
        // Nothing happens when navigator is null.
        navigator?.push(
            EventDetailScreen(
                item = item
            )
        )
    }
}
