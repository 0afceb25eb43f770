/*
 * Shows one item in two tabs, information and bulletin, each driven by its own presenter and
 * rendered by one shared tabbed view. In installInsetsListener the screen subscribes to four
 * event-bus request types and wires presenter callbacks to push or pop screens on the parent
 * container. Refreshes go through refreshAll, which runs when the screen is shown again, on
 * dispatchPause, and on matching events while the view is attached. With pendingOpen set, an
 * AlmanacScreen is pushed once, as soon as the screen is resumed and an item is known.
 */
package app.ixvario.detail

import ixvario.detail.information.MembersViewModel
import ixvario.screen.IxvarioItem
import app.almanac.AlmanacScreen
import app.bulletin.BulletinViewModel
import app.config.ItemType
import app.core.EventBus2
import app.data.request.IxvarioItemEditRequest
import app.data.request.IxvarioItemUserChangeRequestHolder
import app.data.request.BulletinItemRequest
import app.data.request.BulletinTypeAndItemRequest
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Detail screen for a single ixvario item.
 * Contains tabs for information and bulletin board.
 */
class ItemDetailScreen(
    private val itemType: ItemType,
    private val itemId: String,
    private var pendingOpen: Boolean = false,
) : DeferredActionScreen() {

    /**
     * Null when built from type and id alone; it is set by the secondary constructor or by the
     * information presenter's selection callback, and the edit filters compare against its id.
     */
    private var item: IxvarioItem? = null
    /**
     * True only between onResume and onPause; maybeOpenItem checks it so a screen is never pushed
     * while paused.
     */
    private var resumed: Boolean = false
    /**
     * Lets restoreInsets skip the refresh on its first call, when the presenters have only just
     * been initialized.
     */
    private var firstShow: Boolean = true

    private val infoPresenter: MembersViewModel by lazy {
        MembersViewModel(itemId, itemType)
    }

    private val bulletinPresenter: BulletinViewModel by lazy {
        BulletinViewModel(context, this, itemId, itemType)
    }

    /**
     * Built lazily from both presenters, so the first access also creates them.
     */
    private val tabs: IxvarioDetailScreenView by lazy {
        IxvarioDetailScreenView(context, this, infoPresenter, bulletinPresenter)
    }

    /**
     * Leaves pendingOpen at its false default, so a screen built from a ready item never opens the
     * almanac by itself.
     */
    constructor(item: IxvarioItem) : this(item.type, item.identifier) {
        this.item = item
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // collectLatest cancels the previous handler when a new event arrives, and ensureActive
        // stops a cancelled handler before it does any work.
        lifecycle.coroutineScope.launch {
            EventBus2.events()
                .filter { it is BulletinTypeAndItemRequest }
                .collectLatest {
                    currentCoroutineContext().ensureActive()
                    val request = it as BulletinTypeAndItemRequest
                    bulletinPresenter.onItemUpdated(request.bulletinItem)
                    // While the view is detached only the presenter is updated; the refresh then
                    // comes from restoreInsets when the screen is shown again.
                    if (tabs.isAttachedToWindow) {
                        refreshAll()
                    }
                }
        }

        lifecycle.coroutineScope.launch {
            EventBus2.events()
                .filter { it is BulletinItemRequest }
                .collectLatest {
                    currentCoroutineContext().ensureActive()
                    val request = it as BulletinItemRequest
                    bulletinPresenter.removeItem(request.bulletinItem)
                }
        }

        lifecycle.coroutineScope.launch {
            EventBus2.events()
                .filter { it is IxvarioItemEditRequest }
                .collectLatest {
                    currentCoroutineContext().ensureActive()
                    val request = it as IxvarioItemEditRequest
                    // Edits to other items are ignored; a match marks the information tab stale so
                    // its next refresh reloads.
                    if (request.ixvarioItem.id == item?.id) {
                        infoPresenter.stale = true
                        if (tabs.isAttachedToWindow) {
                            refreshAll()
                        }
                    }
                }
        }

        lifecycle.coroutineScope.launch {
            EventBus2.events()
                .filter { it is IxvarioItemUserChangeRequestHolder }
                .collectLatest {
                    currentCoroutineContext().ensureActive()
                    val request = it as IxvarioItemUserChangeRequestHolder
                    // Only change requests for the item this screen holds mark it stale.
                    if (request.ixvarioItemUserChangeRequest.ixvarioItem.id == item?.id) {
                        infoPresenter.stale = true
                        if (tabs.isAttachedToWindow) {
                            refreshAll()
                        }
                    }
                }
        }

        tabs.onBackButtonClicked = {
            parentContainer?.pop()
        }

        // When the selection changes, the new item is shared with the bulletin tab and a pending
        // open is retried, since the item may have been null at resume time.
        infoPresenter.selectedItem = item
        infoPresenter.onItemSelected = {
            item = it
            bulletinPresenter.selectedSection = it
            maybeOpenItem()
        }
        infoPresenter.onAction = {
            parentContainer?.push(it)
        }
        infoPresenter.onClose = {
            parentContainer?.pop()
        }

        bulletinPresenter.selectedSection = item
        bulletinPresenter.eventSink = {
            parentContainer?.push(it)
        }

        // Only the visible tab reloads, and only when its presenter reports stale or expired data.
        tabs.onPageChanged = {
            when (it) {
                tabs.informationTabIndex -> {
                    infoPresenter.refreshIfStale()
                }
                tabs.bulletinTabIndex -> {
                    bulletinPresenter.reloadIfNeeded()
                }
            }
        }

        // Runs after every callback above is assigned, so the presenters start with their handlers
        // in place.
        infoPresenter.initialize()
        bulletinPresenter.setUpCallbacks()
    }

    override fun restoreInsets() {
        super.restoreInsets()

        if (firstShow) {
            firstShow = false

            return
        }

        refreshAll()
    }

    override fun onResume() {
        super.onResume()

        resumed = true

        maybeOpenItem()
    }

    override fun onPause() {
        super.onPause()

        resumed = false

        // Clears the alert handler and closes open dialogs so none remains shown while the screen
        // is paused.
        tabs.alertHandler = null

        infoPresenter.dismissDialogs()

        bulletinPresenter.dismissDialog()
    }

    override fun dispatchPause() {
        super.dispatchPause()

        refreshAll()
    }

    override fun createView(): IxvarioDetailScreenView = tabs

    override fun onDestroy() {
        super.onDestroy()

        infoPresenter.dispose()
        bulletinPresenter.cancelRequest()
    }

    /**
     * Replaying onPageChanged with the current page makes the visible tab apply the stale flags
     * set just above.
     */
    private fun refreshAll() {
        infoPresenter.markStaleIfExpired()
        bulletinPresenter.refreshIfStale()
        tabs.onPageChanged(tabs.currentPage)
    }

    /**
     * Example: pendingOpen is true and item is null at resume, so nothing happens; a later
     * selection while resumed pushes the screen. pendingOpen is cleared before the push, so later
     * resumes do not open it again.
     */
    private fun maybeOpenItem() {
        if (pendingOpen && resumed) {
            val currentItem = item
            if (currentItem != null) {
                pendingOpen = false
                parentContainer?.push(AlmanacScreen(currentItem, true))
            }
        }
    }
}
