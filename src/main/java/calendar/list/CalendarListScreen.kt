/*
 * Hosts the calendar as a tabbed screen whose pages are the events page plus an enrollments page
 * that is included only when the user setting enables it. When insets are installed, the top bar's
 * back and search visibility is set from the parent navigator's state, its actions are wired to
 * navigation helpers, and the title is taken from user settings with a string resource as
 * fallback.
 */
package calendar.list

import app.tabs.TabScreen
import app.calendar.detail.CalendarDetailScreen
import app.calendar.enrollments.EnrollmentsPage
import app.compose.extensions.navigateToQuaternaryScreen
import app.compose.extensions.navigateToSecondaryScreen
import app.compose.extensions.navigateToTertiaryScreen
import app.core.AppConfig
import app.main.StringIds
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.util.getStringResource
import calendar.events.CalendarEventsPage

open class CalendarListScreen(private val pageId: Int = 0, private val alertMessage: String? = null) : BaseScreen() {

    override val screenView by lazy { TopBarView(context, this, pageId) }

    open val pages: List<BaseScreen2> by lazy {
        // listOfNotNull drops the null entry, so pages holds one or two pages, decided once on
        // first access.
        listOfNotNull(
            CalendarEventsPage(context, this),
            if (AppConfig.currentUserSettings.calendarEnrollmentsListEnabled) EnrollmentsPage(context, this) else null
        )
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        val parentNavigator = parentContainer
        // Back shows only when nested below the root, while search shows only at the root of a
        // TabScreen, so the two never appear together.
        screenView.showBackButton = parentNavigator != null && !parentNavigator.isAtRoot()
        screenView.showSearchAction =
            parentNavigator != null && parentNavigator.isAtRoot() && parentNavigator is TabScreen

        screenView.onBackButtonClicked = this::goBack
        screenView.onSearchActionClicked = this::openSearch
        screenView.onManagerActionClicked = this::openManager
        screenView.onNotificationsActionClicked = this::openNotifications
        screenView.title = AppConfig.currentUserSettings.getString { calendarPageTitle } ?: getStringResource(context, StringIds.calendarListTitle)

        // An alert handler is attached only when an alert message was passed in.
        alertMessage?.let {
            screenView.alertHandler = CalendarDetailScreen.buildRegistrationResultAlert(context, it)
        }
    }

    // Navigation actions.
    private fun goBack() {
        // The safe call makes this do nothing when there is no parent container.
        parentContainer?.pop()
    }
    private fun openSearch() = navigateToTertiaryScreen()
    private fun openManager() = navigateToQuaternaryScreen()
    private fun openNotifications() = navigateToSecondaryScreen()

    override val tabs get() = pages
}
