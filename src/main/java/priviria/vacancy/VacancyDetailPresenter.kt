/*
 * Drives a vacancy detail screen by keeping the shown vacancy in a Compose state shared with its
 * caller and navigating to the author's profile, the editor or a new detail screen. loadVacancy
 * cancels any request still pending, marks loading, and then either writes the result into that
 * state or sets a retry dialog as the content body. onClose, onRefresh and a ChatMessageSentEvent
 * for this vacancy, while the user can respond but has not, all trigger a reload. The pending
 * request is cancelled on destroy.
 */
package priviria.vacancy

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import app.ixvario.model.UserProfile
import app.dorraro.ChatMessageSentEvent
import app.core.AlertDialog
import app.core.EventBus2
import app.dalnono.VacancyDetailPresenter as VacancyDetailScreen
import app.dalnono.VacancyRequest
import app.main.StringIds
import app.member.UserProfileScreen
import app.screens.base.BaseScreen2
import app.util.getStringResource
import priviria.vacancy.edit.VacancyEditScreen
import vacancy.PriviRiaVacancyDetailVacancyPageView
import dalnono.PriviRiaVacancy
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.NetworkRequest

class VacancyDetailPresenter(private val screen: VacancyDetailScreen, private val vacancyState: MutableState<PriviRiaVacancy>, val canEdit : Boolean) : BaseScreen2() {

    /**
     * This backs the active property, and the chat-event handler in init clears it after
     * reloading.
     */
    private var refreshing = false

    fun getVacancy() = vacancyState.value

    /**
     * This holds the alert shown as the content body, or null for none, and loadVacancy's failure
     * path stores its retry dialog here.
     */
    private val contentState : MutableState<AlertDialog?> = mutableStateOf(value=null)
    fun setContentBody(p: AlertDialog?) { contentState.value = p }

    /**
     * Active means the refreshing flag, not the loading state.
     */
    override var active: Boolean get() = refreshing; set(value) { refreshing = value  }

    override fun getTitle(context: Context): String {
        return context.getStringResource(StringIds.vacancyDetailTitle)
    }

    fun openAuthorProfile(author: UserProfile) {
        navigator?.push(UserProfileScreen(author))
    }

    fun goBack() {
        navigator?.pop()
    }

    fun openEditor() {
        navigator?.push(VacancyEditScreen(getVacancy()))
    }

    fun openVacancyScreen() {
        navigator?.replaceCurrentScreen(VacancyDetailScreen(getVacancy(), false, true))
    }

    private var pendingRequest: NetworkRequest? = null

    override fun onDestroy() {
        super.onDestroy()
        pendingRequest?.cancel()
    }

    override fun onClose() {
        loadVacancy()
    }

    /** A vacancy changed somewhere (an edit saved): the shown one is loaded again. */
    override fun onRefresh() {
        loadVacancy()
    }

    fun loadVacancy() {

        // Only the latest request is kept in pendingRequest, and an earlier one that is still
        // running is cancelled first.
        pendingRequest?.cancel()

        setLoading(true)

        // The request is keyed by the id of the vacancy shown now, and both callbacks clear
        // loading first; a failure shows a retry/cancel dialog whose retry calls loadVacancy
        // again.
        pendingRequest = VacancyRequest(getVacancy().id,
            { setLoading(false); setVacancy(it) },
            { setLoading(false); setContentBody(AlertDialog.retryCancelDialog(onRetryClicked={ loadVacancy() })) }
        )
    }

    fun setVacancy(vacancy: PriviRiaVacancy) {
        // Writing the shared MutableState recomposes its readers, including the caller that passed
        // it in.
        vacancyState.value = vacancy
    }


    /**
     * The page view is built on the first createContent call and the same instance is returned
     * after that.
     */
    private val contentLazy = lazy { PriviRiaVacancyDetailVacancyPageView(this) }
    override fun createContent() = contentLazy.value

    init {
        // The collection runs in the screen's lifecycleScope, so it stops when that scope is
        // cancelled.
        screen.lifecycleScope.launch {
            EventBus2.events.filterIsInstance<ChatMessageSentEvent>()
                .collectLatest { vacancyStateChanged ->
                    kotlin.coroutines.coroutineContext.ensureActive()
                    // For example, a message for vacancy 7 while vacancy 7 is shown, with
                    // hasResponded false and canRespond true, reloads through onClose and clears
                    // active; a different id, or hasResponded true or null, does nothing.
                    if (vacancyStateChanged.vacancyId==getVacancy().id)
                        if (getVacancy().hasResponded==false && getVacancy().canRespond==true) {
                             onClose()
                             active = false
                        }
                }
        }
    }
}
