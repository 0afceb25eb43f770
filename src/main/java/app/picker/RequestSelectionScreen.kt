/*
 * Fills an item selection screen with options fetched page by page from a URL, turning each JSON
 * object into an OptionItem with a parser the caller supplies. The primary constructor serves
 * multi-select and single-select use, and the secondary constructor turns single-select calls into
 * it. The view is created lazily and gets its title during inset setup, and each reload builds a
 * new paged request for the current page.
 */
package app.picker

import android.content.Context
import app.core.AppConfig
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

open class RequestSelectionScreen(
    private val title: String,
    private val requestBaseUrl: String = AppConfig.instance.urls.currentApiBaseUrl,
    private val requestUrlPath: String,
    private val parameters: List<Pair<String, String>>? = null,
    private val preloadedItems: MutableList<OptionItem>? = null,
    private val parseItemFunction: (json: JSONObject) -> OptionItem,
    toggleOnRepeat: Boolean,
    canBeEmpty: Boolean = false,
    selectedItems: MutableList<OptionItem>,
    onSelected: (List<OptionItem>) -> Unit
) : ItemSelectionScreen(
    preloadedItems,
    toggleOnRepeat,
    selectedItems.toMutableList(),
    onSelected
) {

    /**
     * Single-select form: toggleOnRepeat is false, an optional item becomes a list of zero or one
     * elements, and the callback gets the first selected item or null.
     */
    constructor(
        title: String,
        requestBaseUrl: String = AppConfig.instance.urls.currentApiBaseUrl,
        requestUrlPath: String,
        parameters: List<Pair<String, String>>? = null,
        preloadedItems: MutableList<OptionItem>? = null,
        parseItemFunction: (json: JSONObject) -> OptionItem,
        canBeEmpty: Boolean = false,
        selectedItem: OptionItem?,
        onSelected: (OptionItem?) -> Unit
    ) : this(
        title = title,
        requestBaseUrl = requestBaseUrl,
        requestUrlPath = requestUrlPath,
        parameters = parameters,
        preloadedItems = preloadedItems,
        parseItemFunction = parseItemFunction,
        toggleOnRepeat = false,
        canBeEmpty = canBeEmpty,
        selectedItems = listOfNotNull(selectedItem).toMutableList(),
        onSelected = { items ->
            onSelected(items.firstOrNull())
        }
    )

    /**
     * Lazy creation delays building the view until first use, when the context is available.
     */
    override val listView: PickerScreenView by lazy {
        createView(this)
    }

    init {
        // Runs after the base class init, and before installInsetsListener copies the value into
        // the picker.
        this.canBeEmpty = canBeEmpty
    }

    private fun createView(screen: RequestSelectionScreen): PickerScreenView {
        return RequestSelectionListViewImpl(screen, context)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        listView.title = title
    }

    override fun reload(notifyByErrorAlert: Boolean) {
        super.reload(notifyByErrorAlert)
        // Built with the page value current at this call; a success passes the parsed items to
        // onItemsLoaded, and an error shows a retry alert, both using the same notify flag.
        val request = PagedListRequest2<OptionItem>(
            page = page,
            requestBaseUrl = requestBaseUrl,
            path = requestUrlPath,
            parameters = parameters,
            parser = parseItemFunction,
            onSuccess = { _, items ->
                onItemsLoaded(notifyByErrorAlert, items)
            },
            onError = { _, _ ->
                showRetryAlert(notifyByErrorAlert)
            }
        )
        // The new request replaces whatever the inherited request property held before.
        this.request = request
    }

}
