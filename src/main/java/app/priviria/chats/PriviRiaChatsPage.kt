package app.priviria.chats

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.dalnono.VacancyDetailPresenter
import app.main.StringIds
import app.util.getStringResource
import priviria.chat.ChatPresenter
import priviria.chat.PriviRiaChatSummary
import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * Every load sets a new request built from the current paging state; results and errors are routed
 * back with the refresh flag of the load that started them.
 */
class PriviRiaChatsPage(context: Context, lifecycleOwner: LifecycleOwner) :
    ChatPresenter(context, lifecycleOwner) {
    private val appContext = context

    /**
     * Created on first access of content, with this page as its presenter.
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
            isRefresh = refresh,
            pageNumber = page,
            newItems = items
        )
    }

    private fun showLoadError(
        refresh: Boolean,
        errorMessage: String,
        statusCode: Int?
    ) {
        // Retry repeats the failed load with the same refresh flag, so a failed refresh retries as
        // a refresh.
        disposables.showRetryDialog(
            isRefreshOperation = refresh,
            context = appContext,
            onRetry = { reloadChats(refresh) }
        )
    }

    private fun reloadChats(refresh: Boolean) {
        setLoading(refresh)
    }

    private fun createAdapter(page: PriviRiaChatsPage): ChatsAdapter {
        return ChatsAdapter(page)
    }

    override val content: ChatsAdapter
        get() {
            return adapter
        }

    override fun title(context: Context): String =
        getStringResource(context, StringIds.chatsTitle)

    override fun setLoading(refresh: Boolean) {
        // Paging is reset before getPageNumber is read below, so the request uses the page number
        // after the reset.
        disposables.resetPaging(refresh)

        // Any earlier request is cancelled before it is replaced.
        disposables.request?.cancel()
        disposables.setRequest(
            PagedListRequest2(
                pageNumber = disposables.getPageNumber(),
                requestUrlPath = "priviria/vacancies/applications",
                parseItemFunction = PriviRiaChatSummary.parser::parse,
                onSuccess = { page, newItems -> applyChats(refresh, page, newItems) },
                onFailure = { error, statusCode -> showLoadError(refresh, error, statusCode) }
            )
        )
    }

    override fun bindChat(chat: PriviRiaChatSummary) {
        // With no navigator, tapping a chat does nothing.
        navigator?.push(
            VacancyDetailPresenter(
                vacancy = chat.vacancy,
                withApply = false,
                chatPage = true
            )
        )
    }
}
