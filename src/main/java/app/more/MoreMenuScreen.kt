/*
 * Shows the "more" menu, either the top-level list or the children of one parent item, and loads
 * its entries with a paged list request. Data is reloaded when it is older than 30 minutes, when
 * the screen comes back or is paused, and when the user pulls to refresh. refresh, onItemsLoaded
 * and onLoadError share pendingRequest and lastRefreshMillis: a new refresh cancels the earlier
 * request, and only a successful load resets the timer. The companion navigate turns a clicked
 * item's type into a pushed screen or another navigation action. installInsetsListener sets the
 * title and wires the view's callbacks.
 */
package app.more

import android.net.Uri
import app.anonymousmessages.AnonymousMessagesScreen
import app.bulletin2.BulletinScreen
import app.bulletin2.BulletinType
import calendar.list.CalendarListScreen
import app.compose.extensions.navigateToInitialPage
import app.compose.extensions.navigateToPriviRiaSplash
import app.compose.extensions.navigateToQuaternaryScreen
import app.compose.extensions.navigateToSecondaryScreen
import app.compose.extensions.navigateToStartScreen
import app.compose.extensions.navigateToTertiaryScreen
import app.compose.extensions.openUrl
import app.compose.extensions.replaceAll
import app.core.AlertDialog
import app.core.AppConfig
import app.core.AppPart
import app.career.CareerListScreen
import app.deals.DealsScreen
import app.forms.FormScreen
import app.forms3.ProfileScreen
import app.belrarex.BelrarexNavigator
import app.main.StringIds
import app.map.MapScreen
import app.navigation.ScreenStack
import app.partswitch.AppPartSwitcher
import app.photoalbums.PhotoAlbumsScreen
import app.pdf.PdfViewerScreen
import app.roomreservation.RoomReservationScreen
import app.shop.ShopScreen
import app.shop.ShopType
import app.util.IntentUtils
import app.util.getStringResource
import documents.DocumentsScreen
import normezo.suspensions.list.SuspensionsListScreen
import braroren.ReservationScreen
import ixvario.screen.IxvarioScreen
import news.NewsScreen
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

class MoreMenuScreen(
    private val parentId: String? = null,
    private val title: String = "",
) : DeferredActionScreen() {

    companion object {
        fun navigate(moreMenuItem: MoreMenuItem, container: ScreenStack?, screen: MoreScreenView? = null) {
            // With no container or context, the click is silently ignored.
            if (container == null) return
            val context = container.context ?: return

            val type = moreMenuItem.type
            when (type) {
                is MoreMenuItem.MenuItemType.NewsType -> {
                    container.push(NewsScreen())
                }
                is MoreMenuItem.MenuItemType.BulletinType -> {
                    container.push(BulletinScreen(BulletinType.Bulletin))
                }
                is MoreMenuItem.MenuItemType.Bulletin2Type -> {
                    container.push(BulletinScreen(BulletinType.Bulletin2))
                }
                is MoreMenuItem.MenuItemType.PhotoAlbumType -> {
                    container.push(PhotoAlbumsScreen())
                }
                is MoreMenuItem.MenuItemType.CalendarType -> {
                    container.push(CalendarListScreen())
                }
                is MoreMenuItem.MenuItemType.DocumentsType -> {
                    container.push(DocumentsScreen.factory())
                }
                is MoreMenuItem.MenuItemType.ProfileType -> {
                    container.push(ProfileScreen())
                }
                is MoreMenuItem.MenuItemType.IxvarioType -> {
                    container.push(IxvarioScreen.factory())
                }
                is MoreMenuItem.MenuItemType.CareersType -> {
                    container.push(CareerListScreen())
                }
                is MoreMenuItem.MenuItemType.DealsType -> {
                    container.push(DealsScreen())
                }
                is MoreMenuItem.MenuItemType.RoomReservationType -> {
                    container.push(RoomReservationScreen())
                }
                is MoreMenuItem.MenuItemType.BraroRenType -> {
                    container.push(ReservationScreen())
                }
                is MoreMenuItem.MenuItemType.ListType -> {
                    // A nested list opens another MoreMenuScreen with the item's id as parentId,
                    // so that screen loads "moremenu/<id>/children".
                    container.push(MoreMenuScreen(moreMenuItem.itemId, moreMenuItem.title))
                }
                is MoreMenuItem.MenuItemType.TextPage -> {
                    container.push(MoreScreen(moreMenuItem))
                }
                is MoreMenuItem.MenuItemType.PDF -> {
                    container.push(PdfViewerScreen(moreMenuItem.title, type.url))
                }
                is MoreMenuItem.MenuItemType.WebView -> {
                    // Web items open the URL through the context instead of pushing a screen.
                    context.openUrl(Uri.parse(type.url))
                }
                is MoreMenuItem.MenuItemType.Form -> {
                    container.push(FormScreen(type.formId, moreMenuItem.title))
                }
                is MoreMenuItem.MenuItemType.MapType -> {
                    container.push(MapScreen())
                }
                is MoreMenuItem.MenuItemType.ShopType -> {
                    container.push(ShopScreen(ShopType.SHOP))
                }
                is MoreMenuItem.MenuItemType.Shop2Type -> {
                    container.push(ShopScreen(ShopType.SHOP2))
                }
                is MoreMenuItem.MenuItemType.AnonymousMessageType -> {
                    container.push(AnonymousMessagesScreen())
                }
                is MoreMenuItem.MenuItemType.SuspensionType -> {
                    container.push(SuspensionsListScreen())
                }
                is MoreMenuItem.MenuItemType.DatingType -> {
                    // This branch and the last three replace the current navigation instead of
                    // pushing a screen onto the container.
                    container.navigateToInitialPage()
                }
                // These cases have no "is", so they match single object values by equality, not by
                // subtype.
                MoreMenuItem.MenuItemType.BelrarexType -> {
                    BelrarexNavigator.open(container)
                }
                MoreMenuItem.MenuItemType.NormezoType -> {
                    container.navigateToStartScreen()
                }
                MoreMenuItem.MenuItemType.PriviriaType -> {
                    container.navigateToPriviRiaSplash()
                }
            }
        }
    }

    /**
     * The view is created lazily on first access, so createView and every callback share one
     * instance.
     */
    private val lazyView = lazy { MoreScreenView(context, this) }
    /**
     * It starts at 0, so the first staleness check always triggers a refresh.
     */
    private var lastRefreshMillis = 0L
    private var pendingRequest: PagedListRequest<*>? = null

    private val screenView: MoreScreenView
        get() = lazyView.value

    private fun refreshIfStale() {
        // 1_800_000 ms is 30 minutes, e.g. a refresh at 10:00:00.000 is reloaded by a check at
        // 10:30:00.001 but not by one at exactly 10:30:00.000.
        if (System.currentTimeMillis() - lastRefreshMillis > 1_800_000L) {
            refresh()
        }
    }

    private fun refresh() {
        // The old request is cancelled first so a late reply cannot overwrite the newer result.
        pendingRequest?.cancel()
        screenView.refreshing = true

        // For example, parentId "42" gives "moremenu/42/children" and a null parentId gives
        // "moremenu".
        val path = "moremenu" + if (hasParentId()) "/$parentId/children" else ""
        // Only the first page of 20 items is requested. The object is kept so a later refresh or
        // onDestroy can cancel it.
        pendingRequest = PagedListRequest2(
            pageSize = 20,
            page = 1,
            path = path,
            parser = ::parseItem,
            onSuccess = ::onItemsLoaded,
            onError = ::onLoadError,
        )
    }

    private fun parseItem(json: JSONObject): MoreMenuItem = MoreMenuItem(json)

    private fun onItemsLoaded(page: Int, items: List<MoreMenuItem>) {
        screenView.refreshing = false
        // The view's items are replaced, not appended to, which fits loading only page 1; the page
        // argument is unused.
        screenView.items.replaceAll(items)
        // The timer is reset only on success, so after an error the next staleness check refreshes
        // again.
        lastRefreshMillis = System.currentTimeMillis()
    }

    /**
     * The server message and code are not shown; the user sees generic localized error text
     * instead.
     */
    private fun onLoadError(message: String, code: Int?) {
        screenView.refreshing = false
        val dialog = AlertDialog()
        dialog.setText(getStringResource(context, StringIds.errorMessage))
        dialog.setTitle(getStringResource(context, StringIds.errorTitle))
        // Retry starts a fresh refresh, which cancels any request still pending.
        dialog.setConfirmButton(getStringResource(context, StringIds.retry)) { retryRefresh() }
        dialog.setCancelButton(getStringResource(context, StringIds.cancel))
        // The dialog is shown by handing it to the view; onPause clears it again.
        screenView.alertHandler = dialog
    }

    private fun retryRefresh() {
        refresh()
    }

    private fun hasParentId(): Boolean = parentId != null

    // --- Click handlers ---

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun onNotificationsClicked() {
        navigateToSecondaryScreen()
    }

    private fun onSwitchClicked() {
        val part = AppPart.currentPart
        when (part) {
            // The current app part decides which switch runs, and BELRAREX does nothing.
            AppPart.MAIN -> AppPartSwitcher.switchFromMain(parentContainer)
            AppPart.LUSTRUM -> AppPartSwitcher.switchFromLustrum(parentContainer)
            AppPart.BELRAREX -> {}
        }
    }

    private fun openCredits() {
        // The credits page opens through a view intent, outside this screen stack.
        IntentUtils.startIntent(context, IntentUtils.createViewIntent("https://credits.example/"))
    }

    private fun onSearchClicked() {
        navigateToTertiaryScreen()
    }

    private fun onManagerClicked() {
        navigateToQuaternaryScreen()
    }

    private fun onItemClicked(item: MoreMenuItem) {
        navigate(item, parentContainer, screenView)
    }

    // --- Screen lifecycle ---

    override fun installInsetsListener() {
        super.installInsetsListener()
        // A child list shows the title it was given, and the top level prefers the user setting
        // morePageTitle, falling back to the string resource.
        screenView.title = if (hasParentId()) {
            title
        } else {
            AppConfig.currentUserSettings.getString { morePageTitle }
                ?: getStringResource(context, StringIds.moreTitle)
        }
        screenView.subList = hasParentId()
        // The back button shows only when the stack holds more than one screen; a null container
        // counts as 0 and hides it.
        screenView.showBackButton = (parentContainer?.screenStack2?.size ?: 0) > 1
        screenView.onBackButtonClicked = { navigateBack() }
        screenView.onNotificationsActionClicked = { onNotificationsClicked() }
        // Without the switch feature, the switch callback is never assigned.
        if (AppConfig.isSwitchEnabled()) {
            screenView.onSwitchButtonClicked = { onSwitchClicked() }
        }
        screenView.onCreditsClicked = { openCredits() }
        screenView.onSearchActionClicked = { onSearchClicked() }
        screenView.onManagerActionClicked = { onManagerClicked() }
        screenView.onItemClicked = { onItemClicked(it) }
        screenView.onRefreshPulled = { refresh() }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        // Returning to the screen reloads the data if it is older than 30 minutes.
        refreshIfStale()
    }

    override fun onPause() {
        super.onPause()
        // Dropping the dialog on pause keeps an error dialog from staying on the view across
        // pauses.
        screenView.alertHandler = null
    }

    override fun dispatchPause() {
        super.dispatchPause()
        // The staleness check also runs on pause, so old data starts reloading while the screen is
        // away.
        refreshIfStale()
    }

    override fun createView(): MoreScreenView = screenView

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps a late reply from reaching a destroyed screen's view.
        pendingRequest?.cancel()
    }
}
