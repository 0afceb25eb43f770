/*
 * Loads chat summaries page by page from the "priviria/vacancies/applications" endpoint and shows
 * them through one lazily created ChatsAdapter. loadPage resets paging on disposables and cancels
 * any request still held there. It then stores a new PagedListRequest2 for the current page
 * number. On success the items go to disposables.onItemsLoaded. On error a failure state is shown
 * whose retry action calls loadPage again with the same refresh flag. Tapping a chat opens a
 * vacancy detail screen set to show the chat directly.
 */
package app.priviria.chats

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.dalnono.VacancyDetailPresenter
import app.main.StringIds
import app.util.getStringResource
import priviria.chat.ChatPresenter
import priviria.chat.PriviRiaChatSummary
import nl.fentevex.base.networking.requests.PagedListRequest2

class PriviRiaChatsPage(context: Context, lifecycleOwner: LifecycleOwner) :
    ChatPresenter(context, lifecycleOwner) {
    private val appContext = context

    /**
     * Built on first access, so every call to createContent returns the same adapter instance.
     */
    private val adapter by lazy {
        createAdapter(this)
    }

    private fun applyChats(
        refresh: Boolean,
        page: Int,
        items: List<PriviRiaChatSummary>
    ) {
        disposables.onItemsLoaded(
            refresh = refresh,
            retryCount = page,
            newItems = items
        )
    }

    private fun showLoadError(
        refresh: Boolean,
        errorMessage: String,
        statusCode: Int?
    ) {
        disposables.onAfterRequestFailure(
            loadMore = refresh,
            context = appContext,
            onAlertRetryClicked = { reloadChats(refresh) }
        )
    }

    private fun reloadChats(refresh: Boolean) {
        loadPage(refresh)
    }

    private fun createAdapter(page: PriviRiaChatsPage): ChatsAdapter {
        return ChatsAdapter(page)
    }

    override fun createContent(): ChatsAdapter
        {
            return adapter
        }

    override fun getTitle(context: Context): String =
        getStringResource(context, StringIds.chatsTitle)

    override fun loadPage(refresh: Boolean) {
        disposables.resetPaging(refresh)

        // The previous request is cancelled before being replaced, so a refresh or retry does not
        // leave two page loads running side by side.
        disposables.request?.cancel()
        disposables.request = (
            PagedListRequest2(
                page = disposables.pageNumber,
                path = "priviria/vacancies/applications",
                parser = PriviRiaChatSummary.ChatSummaryParser::parse,
                onSuccess = { page, newItems -> applyChats(refresh, page, newItems) },
                onError = { error, statusCode -> showLoadError(refresh, error, statusCode) }
            )
        )
    }

    override fun bindChat(chat: PriviRiaChatSummary) {
        // navigator is nullable; when it is null, tapping a chat does nothing.
        navigator?.push(
            VacancyDetailPresenter(
                initialVacancy = chat.vacancy,
                hasChatTab = false,
                showChat = true
            )
        )
    }
}
