/*
 * Shows a paged list of photo albums and keeps the albums on screen in step with album updates
 * sent through the event bus. Each reload builds a request for the current page. On success, the
 * items go to the base list first and then go to every handler stored in the bus under the album
 * class, this screen's own handler included. The screen adds that handler in installInsetsListener
 * and removes it in onDestroy, so the two calls must come in that order.
 */
package app.photoalbums

import app.tabs.TabScreen
import app.compose.extensions.navigateToQuaternaryScreen
import app.compose.extensions.navigateToSecondaryScreen
import app.compose.extensions.navigateToTertiaryScreen
import app.core.AppConfig
import app.core.EventBus
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.screens.base.PagedListScreen

open class PhotoAlbumsScreen : PagedListScreen<PhotoAlbum>() {

    override val listView by lazy { PhotoAlbumsView(context, this) }

    /**
     * Each shown album is swapped for the first incoming album with the same id that is a
     * different object, and albums with no match stay. For example, shown [A1, B1] with incoming
     * [B2, C2] gives [A1, B2], and C2 is not added.
     */
    private fun onPhotoAlbumsUpdated(items: List<PhotoAlbum>) {
        // swap in updated albums with the same id, keep the rest as they are
        val update = listView.items.map { oItm ->
            val itm = items.firstOrNull { it.id == oItm.id && it !== oItm } ?: oItm
            itm
        }
        // The mapped copy is built before clearing, because clearing first would leave nothing to
        // map.
        listView.items.clear()
        listView.items.addAll(update)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // With no container, both flags end up false, because null compared with true or false is
        // false.
        listView.showBackButton = parentContainer?.isAtRoot() == false
        listView.showSearchAction = parentContainer?.isAtRoot() == true && parentContainer is TabScreen

        listView.onNotificationsActionClicked = { navigateToSecondaryScreen() }
        listView.onSearchActionClicked = { navigateToTertiaryScreen() }
        listView.onManagerActionClicked = { navigateToQuaternaryScreen() }

        val cfg = AppConfig.currentUserSettings
        listView.title = cfg.getString { photoAlbumsPageTitle } ?: getStringResource(context, StringIds.photoAlbumsTitle)

        // listen for album updates published for this type
        val listeners = EventBus.listeners
        // A missing entry gets a new list, which is then stored back under the album class.
        val list = listeners[PhotoAlbum::class] ?: ArrayList()
        // The cast lets this typed handler sit in the bus's list of untyped list handlers.
        list.add(::onPhotoAlbumsUpdated as (List<*>) -> Unit)
        listeners[PhotoAlbum::class] = list
    }

    override fun reload(showLoading: Boolean) {
        super.reload(showLoading)
        // The total count is dropped, and a failure only offers a retry with the same showLoading
        // flag.
        request = PhotoAlbumsRequest(
            pageNumber = page,
            onSuccess = { total, items -> onItemsLoaded(showLoading, total, items) },
            onFailure = { error, _ -> showRetryAlert(showLoading) })
    }

    private fun onItemsLoaded(showLoading: Boolean, total: Int, items: List<PhotoAlbum>) {
        onItemsLoaded(showLoading, items)
        // Empty pages are not broadcast.
        if (items.isNotEmpty()) {
            val listeners = EventBus.listeners[PhotoAlbum::class]
            listeners?.forEach { it(items) }
        }
    }

    override fun onItemClicked(item: PhotoAlbum) {
        // Without a container, a tap does nothing.
        parentContainer?.push(PhotoAlbumDetailPresenter(item))
    }

    override fun onDestroy() {
        val listeners = EventBus.listeners
        val list = listeners[PhotoAlbum::class] ?: ArrayList()
        (list as MutableCollection<Any>).remove(::onPhotoAlbumsUpdated)
        listeners[PhotoAlbum::class] = list
    }
}
