package app.belrarex.events

import app.belrarex.profile.BelraRexProfileScreen
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.session.UserSession
import nl.fentevex.base.screens.belrarex.login.BelraRexLoginScreen

/**
 * The intro week programme, opened from the dashboard's programme tile: tabs with all events, the
 * user's own events and the information page, under a top bar with back, filter and user buttons.
 */
class BelraRexProgramScreen : BaseScreen() {

    private val allEventsPage by lazy { BelraRexProgramAllEventsPage(context, this) }

    override val tabs: List<BaseScreen2> by lazy {
        listOf(allEventsPage, BelraRexEventsScreen(context, this), BelraRexProgramInformationPage())
    }

    override val screenView by lazy { BelraRexProgramScreenView(context, this, allEventsPage) }

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { parentContainer?.pop() }
        screenView.onUserButtonClicked = {
            parentContainer?.push(if (UserSession.isLoggedIn()) BelraRexProfileScreen() else BelraRexLoginScreen())
        }
    }
}
