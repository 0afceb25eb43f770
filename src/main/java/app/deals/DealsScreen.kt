package app.deals

import app.compose.extensions.navigateToSecondaryScreen
import app.core.AlertDialog
import app.promo.PromoSection
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * The deals: a tab per deal category with its deals; a deal opens its detail page. Opened from the
 * More menu, so it shows a back button when it is not the root of its stack.
 */
class DealsScreen : DeferredActionScreen() {

    private val dealsView by lazy { DealsListScreenView(context, this) }
    private var request: PagedListRequest2<PromoSection>? = null

    override fun createView() = dealsView

    override fun installInsetsListener() {
        super.installInsetsListener()
        dealsView.showBackButton = parentContainer?.isAtRoot() == false
        dealsView.onBackButtonClicked = { parentContainer?.pop() }
        dealsView.onNotificationsActionClicked = { navigateToSecondaryScreen() }
        dealsView.onRequestDataUpdate = ::loadDeals
        loadDeals()
    }

    override fun onPause() {
        super.onPause()
        dealsView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    private fun loadDeals() {
        request?.cancel()
        dealsView.isFetchingCategories = true
        request = PagedListRequest2(
            pageSize = -1,
            path = "deals",
            parser = ::PromoSection,
            onSuccess = { _, sections -> onDealsLoaded(sections) },
            onError = { _, _ -> onDealsFailed() }
        )
    }

    /** The models are rebuilt per load; the tabs keep their place by category id. */
    private fun onDealsLoaded(sections: List<PromoSection>) {
        dealsView.isFetchingCategories = false
        dealsView.viewModels = sections.map { section ->
            CategoryViewModel(section).apply { callback = { parentContainer?.push(DealItemScreen(it)) } }
        }
    }

    private fun onDealsFailed() {
        dealsView.isFetchingCategories = false
        dealsView.alertHandler = AlertDialog.retryCancelDialog { loadDeals() }
    }
}
