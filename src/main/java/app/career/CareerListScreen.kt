/*
 * CareerListPage renders one category's items as a lazy list, with an empty-state text when the
 * list is empty. CareerListScreen fetches career categories from the careers endpoint, with an
 * optional filter built from the filter sheet. It reuses each CareerListViewModel by category id
 * and broadcasts the resulting categories on the EventBus under ProfileSection. Loads are
 * triggered by resume and restoreInsets when the data is older than 30 minutes, by the filter
 * sheet callback, and by the view's update request. Each load cancels the pending one.
 */
package app.career

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.compose.EmptyText
import app.ui.compose.ImageTextSubtitleCellWithDivider
import app.ui.compose.ScrollToTopOnItemsChange
import app.compose.extensions.navigateToSecondaryScreen
import app.core.AlertDialog
import app.core.EventBus
import app.dating.model.ProfileSection
import app.dating.model.PromoBanner
import app.main.StringIds
import app.screens.ScreenView
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen

@Composable
fun CareerListPage(viewModel: CareerListViewModel) {
    val listState = rememberLazyListState()
    // A toList snapshot is passed so the scroll-to-top helper sees a new list value whenever the
    // items change.
    ScrollToTopOnItemsChange(listState, viewModel.items.toList())

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // Items without an id fall back to their hash code as the list key.
            items(viewModel.items, key = { it.id ?: it.hashCode() }) { item ->
                val selected = (item == viewModel.items.firstOrNull())
                ImageTextSubtitleCellWithDivider(
                    hasDivider = false,
                    image = item.image,
                    title = item.title,
                    subtitle = item.subtitle,
                    hasTopDivider = selected
                ) {
                    viewModel.onItemSelected(item)
                }
            }
        }

        if (viewModel.items.isEmpty()) {
            EmptyText(Modifier)
        }
    }
}

class CareerListScreen : DeferredActionScreen() {
    private var pendingRequest: PagedListRequest2<ProfileSection>? = null
    /**
     * Starting at zero makes the first staleness check always load.
     */
    private var lastLoadedTime: Long = 0L

    /**
     * Changing the filter sheet reloads the categories immediately.
     */
    private val filterSheet = CareerFilterSheet { loadCareerData() }
    private val viewModel by lazy {
        CareerItemsScreenView(context, this, filterSheet)
    }

    /**
     * Conditionally refreshes category data if the previous fetch is older than the
     * configured threshold.
     */
    private fun refreshIfStale() {
        // Example: loaded at T, resumed at T+10 min gives no reload; resumed at T+31 min exceeds
        // 1,800,000 ms and reloads.
        if (System.currentTimeMillis() - lastLoadedTime > Companion.categoryRefreshThresholdMs) {
            loadCareerData()
        }
    }

    /**
     * Fetches category data from the API. Displays an error alert upon failure, offering
     * immediate retry.
     */
    private fun loadCareerData() {
        pendingRequest?.cancel()

        // Example: available filter items with ids 3 and 7 give the parameter filter=3,7; with no
        // items, no parameters are sent.
        val params =
            if (filterSheet.hasItems()) {
                listOf("filter" to filterSheet.getAvailableItems().joinToString(",") { it.id })
            } else {
                null
            }

        viewModel.fetchingCategories = true
        // lastLoadedTime is set only on success, so after a failure the next resume or
        // restoreInsets tries again.
        pendingRequest =
            PagedListRequest2(
                pageSize = -1,
                path = "careers",
                parameters = params,
                parser = { ProfileSection(it) },
                onSuccess = { _, items ->
                    viewModel.fetchingCategories = false
                    updateCareerViewModels(items)
                    lastLoadedTime = System.currentTimeMillis()
                },
                onError = { message, _ ->
                    viewModel.fetchingCategories = false

                    val dialog = AlertDialog()
                    dialog.text = getStringResource(context, StringIds.loadErrorMessage)
                    dialog.title = getStringResource(context, StringIds.loadErrorTitle)

                    // Confirm button retries loading the careers.
                    dialog.setConfirmButton(getStringResource(context, StringIds.retry), ::loadCareerData)
                    dialog.setCancelButton(getStringResource(context, StringIds.cancel))
                    viewModel.alertHandler = dialog
                }
            )
    }

    /**
     * Builds the list in response order and keeps the existing view model for a matching category
     * id, updating its state in place. New categories get a fresh view model wired to open the
     * detail screen, and categories missing from the response are dropped.
     */
    private fun updateCareerViewModels(sections: List<ProfileSection>) {
        val updatedViewModels =
            sections.map { section ->
                val existingViewModel = viewModel.viewModels.firstOrNull { it.category.id == section.id }

                if (existingViewModel != null) {
                    existingViewModel.apply { this.category = section }
                } else {
                    CareerListViewModel(section).apply {
                        this.onItemSelected = { item -> onCareerClicked(item) }
                    }
                }
            }

        viewModel.viewModels = updatedViewModels
        val careers = viewModel.viewModels.map { it.category }.toList()
        // The categories are broadcast only when there are some; the listener list is cast
        // unchecked to the section callback type.
        if (careers.isNotEmpty()) {
            val subscribers = EventBus.listeners[ProfileSection::class] as List<(List<ProfileSection>) -> Unit>?
            subscribers?.forEach { it.invoke(careers) }
        }
    }

    private fun onCareerClicked(career: PromoBanner) {
        // The tapped item is passed in whole, so the detail screen shows it without fetching.
        parentContainer?.push(CareerItemsScreen(career))
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        viewModel.onBackButtonClicked = { parentContainer?.pop() }
        viewModel.onNotificationsActionClicked = { navigateToSecondaryScreen() }
        viewModel.onRequestDataUpdate = { loadCareerData() }

        // The back button is shown only when this screen is not the stack root; nothing here sets
        // it back to false.
        parentContainer?.let { stack -> if (!stack.isAtRoot()) viewModel.showBackButton = true }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        // Both this and onResume call refreshIfStale; a second call before the first load succeeds
        // cancels and restarts that load.
        refreshIfStale()
    }

    override fun onResume() {
        super.onResume()
        refreshIfStale()
    }

    override fun createView(): ScreenView = viewModel

    override fun onDestroy() {
        super.onDestroy()
        // Both the category request and the filter sheet's request are cancelled, so neither
        // callback runs after destroy.
        pendingRequest?.cancel()
        filterSheet.cancelRequest()
    }

    companion object {
        /**
         * 1,000 × 60 × 30 = 1,800,000 ms.
         */
        private val categoryRefreshThresholdMs = 1_000L * 60L * 30L // 30 minutes
    }
}
