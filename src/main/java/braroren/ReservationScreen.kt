/*
 * Calendar list screen with two tabs, the month overview and enrollments, both given this screen
 * as lifecycle owner.
 */
package braroren

import app.main.StringIds
import calendar.list.CalendarListScreen
import app.core.AppConfig
import app.util.getStringResource

class ReservationScreen(initialPage: Int = 0) : CalendarListScreen(initialPage) {

    override val pages by lazy {
        listOf(
            OverviewPresenter(this),
            EnrollmentsList(context, this)
        )
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        // Uses the user's dealsPageTitle setting when it is non-null, else the braroRenTitle
        // string.
        screenView.title = AppConfig.currentUserSettings.getString { dealsPageTitle } ?: getStringResource(
            context,
            StringIds.braroRenTitle
        )
    }
}
