/*
 * Runs one album's photo list as a paged screen: reload sends a PhotoItemsRequest for the current
 * page, whose callbacks hand items or a retry alert to the base class. installInsetsListener gives
 * the view its paging and tap callbacks. photoAlbum is set only by the second constructor; built
 * from an id alone, the screen loads photos itself and ignores album-dependent taps.
 */
package app.photoalbums

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.core.EventBus2
import app.imageviewer.ImageViewerScreen
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.PagedListScreen
import photoalbum.summary.PhotoAlbumOrderSummaryScreen
import app.photoalbum.viewer.PhotoViewerPager
import app.youtube.YoutubeScreen

class PhotoAlbumDetailPresenter : PagedListScreen<PhotoItem> {

    private var photoAlbum: PhotoAlbum? = null
    /**
     * Created on first access, so context is read then rather than at construction.
     */
    override val listView: PhotoAlbumDetailScreenView by lazy { PhotoAlbumDetailScreenView(context, this) }
    private val photoAlbumId: String

    constructor(photoAlbumId: String) {
        visibility = Visibility.GONE
        this.photoAlbumId = photoAlbumId
    }

    constructor(photoAlbum: PhotoAlbum) : this(photoAlbum.id) {
        this.photoAlbum = photoAlbum
    }

    private fun onShouldLoadMore() {
        // Skip while a page request is in flight, so the same page is not fetched twice, and once
        // the last page is in (loaderView: more may follow).
        if (request?.state != NetworkRequest.RequestState.ONGOING && lifecycle.currentState != Lifecycle.State.DESTROYED && loaderView) {
            // Don't load the next page while an alert is on screen.
            val alertHandler = listView.alertHandler
            if (alertHandler == null || !alertHandler.isVisible) {
                // reset = false here, unlike the first load; the value also reaches onItemsLoaded
                // as its more flag.
                reload(false)
            }
        }
    }

    /**
     * A null album or imageUrl makes this a no-op.
     */
    private fun onHeaderImageClicked() {
        photoAlbum?.let {
            it.imageUrl?.let { imageUrl ->
                (parentContainer?.findContainer())?.push(ImageViewerScreen(imageUrl))
            }
        }
    }

    private fun onVideoPlayButtonClicked() {
        photoAlbum?.let {
            it.youtubeCode?.let { youtubeId ->
                (parentContainer?.findContainer())?.push(YoutubeScreen(youtubeId))
            }
        }
    }

    /**
     * Sends selected photos in selectedIds order, dropping ids not among loaded items: selected
     * [b, x] over items [a, b] gives [b]. It pushes on parentContainer itself, not
     * findContainer().
     */
    private fun onOrderPhotoButtonClicked() {
        val album = photoAlbum ?: return
        val container = parentContainer ?: return
        container.push(
            PhotoAlbumOrderSummaryScreen(
                album,
                listView.selectedIds.mapNotNull { id -> listView.items.find { it.id == id } }
            )
        )
    }

    /**
     * The pager gets every loaded item, the tapped image to start on, and the album's flags.
     */
    override fun onItemClicked(item: PhotoItem) {
        photoAlbum?.let {
            (parentContainer?.findContainer())?.push(
                PhotoViewerPager(
                    listView.items,
                    item.image,
                    it.canShare,
                    listView.selectedIds,
                    it.canOrderPhotos
                )
            )
        }
    }

    private fun applyPhotoAlbum() {
        photoAlbum?.let {
            listView.photoAlbum = it
        }
    }

    /**
     * Hands the page to the base overload, then reapplies the album to the view.
     */
    private fun onItemsLoaded(more: Boolean, totalCount: Int, items: List<PhotoItem>) {
        onItemsLoaded(more, items)
        applyPhotoAlbum()
    }

    private fun onLoadError(more: Boolean, error: String, code: Int?) {
        showRetryAlert(more)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        with(listView) {
            title = (this@PhotoAlbumDetailPresenter.photoAlbum?.title ?: "")
            photoAlbum = this@PhotoAlbumDetailPresenter.photoAlbum
            onShouldLoadMore = { this@PhotoAlbumDetailPresenter.onShouldLoadMore() }
            onHeaderImageClicked = { this@PhotoAlbumDetailPresenter.onHeaderImageClicked() }
            onVideoPlayButtonClicked = { this@PhotoAlbumDetailPresenter.onVideoPlayButtonClicked() }
            onOrderPhotoButtonClicked = { this@PhotoAlbumDetailPresenter.onOrderPhotoButtonClicked() }
            // Inside with, this reads listView.photoAlbum, just copied from the presenter, so only
            // id-built screens load here.
            if (photoAlbum == null) {
                reload(true)
            }
        }

        // Clear the photo selection whenever an order of photos was placed.
        lifecycleScope.launch {
            // collectLatest cancels the previous block on a new event; ensureActive stops before
            // clearing if this collector was cancelled.
            EventBus2.events.filterIsInstance<OrderDismissedEvent>().collectLatest {
                kotlin.coroutines.coroutineContext.ensureActive()
                listView.selectedIds.clear()
            }
        }
    }

    /**
     * page is read after super.reload, so any change the base makes applies here.
     */
    override fun reload(reset: Boolean) {
        super.reload(reset)
        // Stored in request, which onShouldLoadMore checks for ONGOING; reset is passed on
        // as the more flag.
        request = PhotoItemsRequest(photoAlbumId, pageNumber = page, onSuccess = { total, results ->
            onItemsLoaded(reset, total, results)
        }, onFailure = { error, code ->
            onLoadError(reset, error, code)
        })
    }
}
