/*
 * Shows one more-menu item as a text page. If built from a MoreMenuItem it binds that item on
 * create. If built from an id, it loads the item through MoreMenuItemRequest. Pull-to-refresh and
 * the error dialog's retry both go back through loadItem, which cancels any earlier request first;
 * onDestroy cancels the last one.
 */
package app.more

import app.core.AlertDialog
import app.main.StringIds
import app.more.MoreMenuItem.MenuItemType
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreenView

class MoreScreen(private val itemId: String): DeferredActionScreen() {

    constructor(item: MoreMenuItem): this(item.itemId) {
        this.item = item
    }

    /**
     * Declared after the secondary constructor, but its initializer runs during the primary
     * constructor, before that constructor's body, so the item set there is kept.
     */
    private var item: MoreMenuItem? = null

    private fun createContentView(): TextPageScreenView {
        return TextPageScreenView(context, this)
    }

    private var request: MoreMenuItemRequest? = null
    /**
     * Lazy, so createView and every callback share one view instance.
     */
    private val contentView by lazy { createContentView() }

    private fun loadItem() {
        request?.cancel()
        // Cleared again by both onItemLoaded and showLoadError.
        contentView.isRefreshing = true
        request = MoreMenuItemRequest(
            itemId,
            onSuccess = { item: MoreMenuItem ->
                onItemLoaded(item)
            },
            onFailure = {
                showLoadError()
            }
        )
    }

    private fun onItemLoaded(item: MoreMenuItem) {
        contentView.isRefreshing = false
        this.item = item

        bindItem()
    }

    private fun showLoadError() {
        contentView.isRefreshing = false
        // The dialog is stored on the view and is removed in onPause.
        contentView.alertHandler = AlertDialog().apply {
            text = getStringResource(context, StringIds.loadErrorText)
            title = getStringResource(context, StringIds.loadErrorTitle)
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                retryLoad()
            }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }
    }

    private fun retryLoad() {
        loadItem()
    }

    private fun onRefresh() {
        loadItem()
    }

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun bindItem() {
        val item = item ?: return
        // Only TextPage items are drawn; any other kind returns here and leaves the view unbound.
        val itemType = item.type as? MenuItemType.TextPage ?: return

        contentView.imageUrl = itemType.imageUrl
        contentView.title = item.title
        contentView.showTitleHeaderLine = false

        contentView.setHtmlText(itemType.descriptionText)
    }

    override fun onCreate() {
        super.onCreate()

        contentView.onBackButtonClicked = { navigateBack() }
        contentView.onRefreshPulled = { onRefresh() }

        // A screen built from an id has no item yet and must load it; one built from an item skips
        // the request.
        if (item == null) {
            loadItem()
        } else {
            bindItem()
        }
    }

    override fun onPause() {
        super.onPause()
        contentView.alertHandler = null
    }

    override fun createView(): TextPageScreenView {
        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }
}
