/*
 * Shows the houses list screen. The view is built on first use from this screen and its
 * HousesPresenter, and installInsetsListener sets the title, back and item-click handlers before
 * starting the presenter. restoreInsets and dispatchPause mark the list stale if it is old and
 * reload it, onPause dismisses the presenter's dialog, and onDestroy cancels its requests.
 */
package app.belrarex.houses

import app.core.AppConfig
import app.main.StringIds
import app.util.getStringResource
import belrarex.houses.detail.HouseDetailPage
import alnotix.BelraRexHouse
import nl.fentevex.base.screens.base.DeferredActionScreen

class HousesFragment : DeferredActionScreen() {

    /**
     * Lazy so that presenter, declared below, is already initialized when createView first reads
     * this.
     */
    private val housesView by lazy { BelraRexHousesScreenView(context, this, presenter) }
    private val presenter = HousesPresenter(this)

    override fun createView(): BelraRexHousesScreenView {
        return housesView
    }

    private fun onItemClicked(house: BelraRexHouse) { parentContainer?.push(HouseDetailPage(house)) }
    private fun onResumeRefresh() { presenter.markStaleIfOld(); presenter.refreshIfStale() }

    override fun installInsetsListener() {
        super.installInsetsListener()
        val title = AppConfig.currentUserSettings.getString { housesTitle } ?: getStringResource(context, StringIds.houses)
        housesView.title = title
        housesView.onBackButtonClicked = { parentContainer?.pop() }
        housesView.onItemClicked = ::onItemClicked
        presenter.start()
    }

    override fun restoreInsets() {
        super.restoreInsets()
        onResumeRefresh()
    }

    override fun onPause() {
        super.onPause()
        presenter.dismissDialog()
    }

    override fun dispatchPause() {
        super.dispatchPause()
        onResumeRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.cancelRequest()
    }
}
