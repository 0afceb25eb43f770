package belrarex.houses.events

import alnotix.BelraRexHouse
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import belrarex.houses.detail.HouseDetailTopBarView
import belrarex.houses.detail.HouseEventsPage

/**
 * The events of one intro-week house on a screen of their own, opened from the house's information
 * page; the list and its edit button are those of the house detail's events tab.
 */
class HouseEventsScreen(private val house: BelraRexHouse) : BaseScreen() {

    override val tabs: List<BaseScreen2> by lazy { listOf(HouseEventsPage(house, context, this)) }

    override val screenView by lazy { HouseDetailTopBarView(context, this) }

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { parentContainer?.pop() }
    }
}
