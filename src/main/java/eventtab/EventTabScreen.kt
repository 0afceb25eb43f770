package eventtab

import app.normezo.events.AllEventsTabPage
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.ui.events.EventsScreenView
import normezo.myevents.NormezoMyEventsPage
import app.normezo.NormezoSession
import app.normezo.housecheckin.NormezoHouseCheckInPage
import events.NormezoEventsPresenter

/** The events tab of the freshmen and houses part: all events and the user's own, as two pages. */
class EventTabScreen : BaseScreen() {
    private val allEventsPage by lazy { AllEventsTabPage(context, this) }

    override val tabs: List<BaseScreen2> by lazy {
        listOfNotNull(
            allEventsPage,
            NormezoMyEventsPage(context, this),
            // Freshmen see the events they checked in to, house admins their house's check-ins.
            if (NormezoSession.canCheckInForEvents()) NormezoEventsPresenter(context, this) else null,
            if (NormezoSession.getUserStatus()?.canScanCheckIns == true) NormezoHouseCheckInPage(context, this) else null,
        )
    }

    override val screenView by lazy { EventsScreenView(context, this, allEventsPage) }

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { parentContainer?.pop() }
    }
}
