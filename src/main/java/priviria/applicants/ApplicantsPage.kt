/*
 * Shows a paged list of applicants for the vacancy held in vacancyState. loadPage resets paging on
 * disposables, cancels any earlier request, and starts a PagedListRequest2 for the current page
 * number. Results go to disposables.onItemsLoaded. A failure opens a retry dialog whose action
 * calls loadPage again with the same loading flag. bindChat pushes a ChatProfilePresenter that
 * shares the same vacancyState.
 */
package priviria.applicants

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import app.priviria.chatprofile.ChatProfilePresenter
import app.R
import app.util.getStringResource
import priviria.chat.ChatPresenter
import priviria.chat.PriviRiaChatSummary
import dalnono.PriviRiaVacancy
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2

class ApplicantsPage(private val context: Context, lifecycleOwner: LifecycleOwner, private val vacancyState: MutableState<PriviRiaVacancy>) :
    ChatPresenter(context, lifecycleOwner) {

    /**
     * Created on the first createContent call and reused after that.
     */
    private val pager = lazy {
        ApplicantsPager(this)
    }

    override fun loadPage(loading: Boolean) {
        disposables.resetPaging(loading)
        disposables.request?.cancel()
        // The vacancy id is read when the request is built, so a changed vacancyState takes effect
        // on the next load.
        val request = PagedListRequest2(
            path = "priviria/vacancies/${getVacancy().id}/applicants",
            page = disposables.pageNumber,
            parser = PriviRiaChatSummary.ChatSummaryParser::parse,
            onSuccess = { page, results -> showApplicants(loading, page, results) },
            onError = { _, _ -> showRetryDialog(loading) }
        )
        // Keeping the request here lets the next loadPage cancel it.
        disposables.request = request
    }

    override fun bindChat(chat: PriviRiaChatSummary) {
        navigator?.push(ChatProfilePresenter(chat, vacancyState = vacancyState))
    }

    override fun getTitle(context: Context) = context.getStringResource(R.string.applicants)

    override fun createContent() = pager.value

    fun getVacancy() = vacancyState.value

    private fun showApplicants(loading: Boolean, page: Int, applicants: List<PriviRiaChatSummary>) {
        disposables.onItemsLoaded(loading, page, applicants)
    }

    private fun showRetryDialog(loading: Boolean) {
        disposables.onAfterRequestFailure(loading, context) {
            reloadApplicants(loading)
        }
    }

    private fun reloadApplicants(loading: Boolean) {
        loadPage(loading)
    }
}
