/*
 * Shows the detail of one career item, either handed in through the constructor or fetched by id
 * when none is set at resume. The item lives in a Compose state and is copied field by field into
 * the view. On resume the screen registers onItemUpdated on the EventBus under PromoBanner, and on
 * destroy it removes it. Its own fetch results are published to those listeners, so every open
 * detail screen showing the same id is refreshed. Failed loads show a dialog with a retry option.
 */
package app.career

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import app.compose.extensions.openUrl
import app.core.AlertDialog
import app.core.EventBus
import app.dating.model.PromoBanner
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreenView

class CareerItemsScreen(
    private val itemId: String,
) : DeferredActionScreen() {

    override val view by lazy { CareerDetailScreenView(context, this, selectedItem) }

    private var itemsRequest: ItemListRequest<PromoBanner>? = null
    private val selectedItem = mutableStateOf<PromoBanner?>(null)

    init {
        visibility = Visibility.GONE
    }

    /**
     * Uses an empty id when the item has none, and preselects the item so onResume binds it
     * instead of fetching.
     */
    constructor(item: PromoBanner) : this(item.id.orEmpty()) {
        setSelectedItem(item)
    }

    override fun onResume() {
        super.onResume()

        // The view callbacks are reassigned on every resume, so they always point at this screen.
        view.onBackButtonClicked = { this.parentContainer?.pop() }
        view.onRefreshPulled = { this.getCareerItem() }
        view.openURL = { url ->
            context.openUrl(Uri.parse(url))
        }

        // Keep the shown item in sync with updates published on the event bus
        val listener = ::onItemUpdated
        val listeners = EventBus.listeners
        val registered = EventBus.listeners[PromoBanner::class] ?: ArrayList()
        // The listener map holds untyped list callbacks, so the reference is cast unchecked; the
        // !in check stops repeated resumes from adding it twice.
        val typedListener = listener as (List<Any>) -> Unit
        if (typedListener !in registered) registered.add(typedListener)
        listeners[PromoBanner::class] = registered

        // A fetch happens only when no item has been set yet.
        if (getSelectedItem() == null) {
            getCareerItem()
        } else {
            bindItemToView()
        }
    }

    override fun onPause() {
        super.onPause()

        // Dropping the alert handler on pause discards any error dialog still pending.
        view.alertHandler = null
    }

    override fun createView(): TextPageScreenView = view

    override fun onDestroy() {
        super.onDestroy()

        val listener = ::onItemUpdated
        val listeners = EventBus.listeners
        val registered = EventBus.listeners[PromoBanner::class] ?: ArrayList()
        // Removal relies on the bound reference equalling the one added in onResume.
        registered.remove(listener as (List<Any>) -> Unit)
        listeners[PromoBanner::class] = registered

        itemsRequest?.cancel()
    }
    private fun getCareerItem() {
        // The earlier request is cancelled so that only the latest response updates the view.
        itemsRequest?.cancel()

        view.isRefreshing = true

        // onSuccess does not bind the view itself: it stores the item and publishes it, and this
        // screen's own listener then matches the id and calls bindItemToView.
        itemsRequest = ItemListRequest(
            url = "career-items/$itemId",
            parser = { PromoBanner(it) },
            onSuccess = { item ->
                view.isRefreshing = false
                setSelectedItem(item)
                // Publish the loaded item to the event bus listeners
                EventBus.listeners[PromoBanner::class]?.forEach { registeredListener ->
                    registeredListener(arrayOf(item).toList())
                }
            },
            onError = { _, _ ->
                view.isRefreshing = false

                view.alertHandler = AlertDialog().also {
                    it.text = getStringResource(context, StringIds.loadErrorMessage)
                    it.title = getStringResource(context, StringIds.loadErrorTitle)
                    it.setConfirmButton(getStringResource(context, StringIds.retry)) {
                        // Retry reruns the whole fetch, including the cancel and refreshing state.
                        getCareerItem()
                    }
                    it.setCancelButton(getStringResource(context, StringIds.cancel))
                }
            }
        )
    }

    private fun getSelectedItem(): PromoBanner? {
        return this.selectedItem.value
    }

    private fun setSelectedItem(newValue: PromoBanner) {
        this.selectedItem.value = newValue
    }

    private fun onItemUpdated(items: List<PromoBanner>) {
        // If nothing is selected, or the selection has no id, updates are ignored.
        val selectedItemValue = selectedItem.value?.id ?: return
        // For example, with selected id "a", a published list [b, c] leaves the view unchanged.
        val selectedItemUpdated = items.find { it.id == selectedItemValue } ?: return

        setSelectedItem(selectedItemUpdated)
        bindItemToView()
    }

    private fun bindItemToView() {
        val selectedItem = getSelectedItem() ?: return

        this.view.imageUrl = selectedItem.image
        this.view.title = selectedItem.title
        this.view.subtitle = selectedItem.subtitle
        this.view.showTitleHeaderLine = true
        this.view.htmlString = selectedItem.description
        // The placeholder flag depends only on whether the item has any filter options.
        this.view.useImagePlaceHolder = selectedItem.filterOptions.isNotEmpty()
    }
}
