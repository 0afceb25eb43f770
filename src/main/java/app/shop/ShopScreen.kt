/*
 * Loads the active offers for one shop type as categories and keeps a lazily created
 * ShopScreenView and its per-category view models in step with them. loadShop cancels any earlier
 * request and sets loading flags on the screen and on every category. It then starts a paged
 * request. Success rebuilds the category models and their rows and records the load time, while
 * failure shows an alert with a retry button. Loads are also started by ShopUpdatedEvent on the
 * event bus, by retries, and by refreshIfStale when the data is over 30 minutes old. Navigation
 * handlers push screens onto or pop screens from the parent container.
 */
package app.shop

import androidx.lifecycle.coroutineScope
import app.R
import app.catalog.Category
import app.catalog.Offer
import app.core.AlertDialog
import app.core.EventBus
import app.events.ShopUpdatedEvent
import app.shop.detail.ShopDetailScreen
import app.shop.summary.ShopSummaryScreen
import app.util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.core.EventBus2

class ShopScreen(private val shopType: ShopType) : DeferredActionScreen() {
    /**
     * Zero means nothing has been loaded yet, so the first refreshIfStale sees a huge delta and
     * loads.
     */
    private var lastLoadTime: Long = 0
    private val shopOrder = ShopOrder.create(shopType)
    /**
     * Kept so that a new load or onDestroy can cancel the request still in flight.
     */
    private var currentRequest: PagedListRequest2<Category>? = null

    private val viewModelHolder: ShopScreenView by lazy {
        createViewModel()
    }

    override fun onPause() {
        super.onPause()
        getShopViewModel().alertHandler = null
        getCategoryModels().forEach { it.dialog = null }
    }

    override fun dispatchPause() {
        super.dispatchPause()
        refreshIfStale()
    }

    override fun restoreInsets() {
        super.restoreInsets()
        refreshIfStale()
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        getShopViewModel().onBackButtonClicked = { onBackClicked() }
        
        val screenStack = parentContainer
        // The back button is shown only when the parent stack is not at its root.
        if (screenStack != null && !screenStack.isAtRoot()) {
            getShopViewModel().showBackButton = true
        }
        getShopViewModel().onGoToOrderSummaryButtonClicked = { onOrderSummaryClicked() }
        getShopViewModel().onPageChanged(getShopViewModel().currentPage)

        // collectLatest cancels the handling of an earlier event when a newer one arrives, and
        // ensureActive stops a cancelled run before it loads. The collection is tied to the
        // lifecycle scope.
        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<ShopUpdatedEvent>().collectLatest {
                currentCoroutineContext().ensureActive()
                loadShop()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        currentRequest?.cancel()
    }

    override fun createView(): ShopScreenView {
        return getShopViewModel()
    }

    private fun refreshIfStale() {
        val delta = System.currentTimeMillis() - lastLoadTime
        val msPerMin = 60_000L

        // Example: data loaded 31 minutes ago gives a delta of 1,860,000 ms, which is above
        // 1,800,000, so the shop reloads. At exactly 30 minutes it does not reload.
        if (delta > msPerMin * 30) { // Reload when the data is older than 30 minutes
            loadShop()
        }
    }

    private fun onAlertRetry() {
        loadShop()
    }

    private fun onErrorRetry() {
        loadShop()
    }

    private fun loadShop() {
        // Cancels the previous request so that it does not run alongside the new one.
        currentRequest?.cancel()

        getShopViewModel().isLoading = true
        getShopViewModel().viewModels.forEach { it.setLoading(true) }

        currentRequest = PagedListRequest2(
                -1,
                path = shopType.activeOffers(),
                parser = { Category(it) },
                onSuccess = this::onShopLoaded,
                onError = this::onLoadFailed
        )
    }

    private fun onShopLoaded(pages: Int, categories: List<Category>) {
        getShopViewModel().isLoading = false
        getShopViewModel().viewModels.forEach { it.setLoading(false) }

        updateCategories(categories)

        // Set only on success, so after a failure the next staleness check tries again.
        lastLoadTime = System.currentTimeMillis()
    }

    private fun onLoadFailed(error: String, code: Int?) {
        getShopViewModel().isLoading = false
        getShopViewModel().viewModels.forEach { it.setLoading(false) }

        getShopViewModel().alertHandler = (
            AlertDialog().apply {
                title = getStringResource(context, R.string.shop_schopiverlies_foutmelding_titel_error)
                text = getStringResource(context, R.string.shop_schopiverlies_foutmelding_the_shop_could_not_be_opened_check_if_you_have_internet_access)
                // Confirming the alert runs loadShop again.
                setConfirmButton(getStringResource(context, R.string.goloudboxx_popup_opnieuw_try_again), this@ShopScreen::onAlertRetry)
                setCancelButton(getStringResource(context, R.string.general_annuleren_cancel))
            }
        )
    }

    private fun updateCategories(categories: List<Category>) {
        // Remembers the category on the current page before the list is replaced, so
        // moveToCategory can return to it. If the page index is out of range, for example with an
        // empty list, this is null.
        val currentCategory = getShopViewModel().categories.getOrNull(getShopViewModel().currentPage)

        // Follows the order of the new categories. A model whose category id matches is reused and
        // given the new category, and any other category gets a new model wired to retry and click
        // handlers. Example: old [A,B] and new [B,C] reuse B, create C and drop A.
        getShopViewModel().viewModels = (categories.map { category ->
            getShopViewModel().viewModels.find { it.getCategory().id == category.id }
                    ?.apply {
                        setCategory(category)
                    }
                    ?: ShopCategoryViewModel(category).apply {
                        onRefresh = this@ShopScreen::onErrorRetry
                        setOnItemClicked(this@ShopScreen::onShopItemClicked)
                    }
        })

        with(getShopViewModel()) {
            // Replaces the contents of the existing list in place rather than assigning a new
            // list.
            categories.also { this.categories.clear(); this.categories.addAll(it) }
            moveToCategory(currentCategory)
        }

        // Rebuilds every category's rows. Each subcategory that has offers adds a header row
        // holding the subcategory and its first offer, then one row per offer. Example: offers
        // [x,y] give header(x), x with isFirst, and y with isLast. A single offer is both first
        // and last. Empty subcategories add nothing.
        getShopViewModel().viewModels.forEach { categoryViewModel ->
            categoryViewModel.getItems().clear()
            val category = categories.find { it.id == categoryViewModel.getCategory().id }
            category?.subCategories?.forEach { subCategory ->
                if (subCategory.items.isNotEmpty()) {
                    categoryViewModel.getItems().add(
                            ShopListItem(
                                    subCategory,
                                    subCategory.items.first(),
                                    isFirst = false,
                                    isLast = false
                            )
                    )

                    subCategory.items.forEach { item ->
                        categoryViewModel.getItems().add(ShopListItem(
                                section = null,
                                offer = item,
                                isFirst = item.id == subCategory.items.firstOrNull()?.id,
                                isLast = item.id == subCategory.items.lastOrNull()?.id
                        ))
                    }
                }
            }
        }
    }

    private fun onShopItemClicked(item: Offer) {
        parentContainer?.push(
                ShopDetailScreen(shopType, item)
        )
    }

    private fun onBackClicked() {
        parentContainer?.pop()
    }

    private fun onOrderSummaryClicked() {
        parentContainer?.push(ShopSummaryScreen(shopType))
    }

    private fun getCategoryModels(): List<ShopCategoryViewModel> {
        return getShopViewModel().viewModels
    }

    /**
     * The first call creates the view model through the lazy holder. Later calls return that same
     * instance.
     */
    private fun getShopViewModel(): ShopScreenView {
        return viewModelHolder
    }

    private fun createViewModel(): ShopScreenView {
        return ShopScreenView(context, this, shopType, shopOrder)
    }
}
