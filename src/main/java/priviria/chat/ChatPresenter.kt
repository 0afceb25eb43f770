/*
 * Base for chat screens that ties loading and refresh to the screen's lifecycle. Subclasses supply
 * loadPage and bindChat, and the shared LazyListViewModel calls loadPage(false) when it refreshes.
 * cancelRequest runs on pause and destroy. While the owner's lifecycleScope is alive, any
 * ChatsRefreshEvent from the bus triggers onBackPressed.
 */
package priviria.chat

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.core.EventBus2
import app.screens.base.BaseScreen2
import app.ui.compose.LazyListViewModel
import chats.ChatsRefreshEvent
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

abstract class ChatPresenter(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) : BaseScreen2() {

    abstract fun loadPage(loadMore: Boolean)

    abstract fun bindChat(chat: PriviRiaChatSummary)

    val disposables = LazyListViewModel()

    init {
        disposables.onRefresh = { loadPage(false) }
    }

    override fun onPause() {
        super.onPause()
        disposables.cancelRequest()
    }

    override fun onClose() {
        // Closing reloads from the first page (loadMore false) rather than appending more items.
        loadPage(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.cancelRequest()
    }

    init {
        // Every chat refresh on the bus leads back out of this screen.
        lifecycleOwner.lifecycleScope.launch {
            EventBus2
                .events
                .filterIsInstance<ChatsRefreshEvent>()
                .collectLatest {
                    // collectLatest cancels the running block when a newer event arrives, so this
                    // check stops a block that is already cancelled before it navigates back.
                    currentCoroutineContext().ensureActive()
                    onBackPressed()
                }
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        disposables.dismissDialog()
    }
}
