/*
 * Presents one vacancy as a tabbed screen whose tabs and view all share one mutable vacancy state.
 * The tab list and the view are built lazily on first use, and the view comes after the tabs
 * because it looks up the details tab's index. The delete button opens a confirmation dialog, then
 * loadChats sends a delete request for the vacancy's chat. On success the screen posts a refresh
 * event and closes; a failure shows a retry or error dialog. Vacancy refresh or creation events on
 * EventBus2 make the screen refresh.
 */
package app.dalnono

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import app.core.AlertDialog
import app.core.EventBus2
import app.main.StringIds
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.dorraro.VacancyChatScreen
import app.util.getStringResource
import app.util.jsonObjectOf
import priviria.applicants.ApplicantsPage
import dalnono.PriviRiaVacancy
import dalnono.VacancyCreatedEvent
import dalnono.VacancyRefreshEvent
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.JsonRequest3
import nl.fentevex.base.networking.requests.NetworkRequest

/**
 * A [BaseScreen] that shows the information about a vacancy, namely listed on the job market.
 */
class VacancyDetailPresenter(
    initialVacancy: PriviRiaVacancy,
    /**
     * 'true' to select the details tab when the screen opens,
     * otherwise the first tab is selected.
     */
    private val hasChatTab: Boolean,
    /**
     * 'true' to show the chat tab even if the vacancy has not been responded to,
     * otherwise false. Also handed to the details tab.
     */
    private val showChat: Boolean = false
) : BaseScreen()
{

    /**
     * Shared with every tab and the view, so a new value set here is seen by all of them.
     */
    private val vacancyState = mutableStateOf(initialVacancy)

    /**
     * Which tabs exist is decided once, from the initial vacancy; later changes to vacancyState do
     * not add or remove tabs.
     */
    private val tabsLazy = lazy {
        createTabList(initialVacancy, this)
    }

    /**
     * Building the view reads tabs, so the first access to screenView also creates the tabs.
     */
    private val viewLazy = lazy {
        createView(this)
    }

    /**
     * Kept so a running request can be cancelled before a new one is made, and when the screen is
     * destroyed.
     */
    private var chatJob: NetworkRequest? = null

    init
    {
        // Refresh whenever a vacancy changed somewhere.
        lifecycleScope.launch {
            // collectLatest cancels a refresh block that is still running when the next matching
            // event arrives. ensureActive stops a block that was cancelled before it reached
            // refresh.
            EventBus2.events.filter { it is VacancyRefreshEvent || it is VacancyCreatedEvent }.collectLatest {
                currentCoroutineContext().ensureActive()
                refresh()
            }
        }
    }

    override fun installInsetsListener()
    {
        super.installInsetsListener()
        // Until these are assigned, the view's buttons use its no-op default callbacks.
        screenView.onBackButtonClicked = {
            navigateBack()
        }
        screenView.onDeleteButtonClicked = ::onDeleteButtonClicked
    }

    override val tabs: List<BaseScreen2>
        get()
        {
            return tabsLazy.value
        }

    override val screenView: VacancyDetailView
        get()
        {
            return viewLazy.value
        }

    override fun onDestroy()
    {
        super.onDestroy()
        // Cancels an unfinished chat request so its callbacks do not touch a destroyed screen.
        chatJob?.cancel()
    }

    /**
     * Creates the tabs for the view
     */
    private fun createTabList(vacancy: PriviRiaVacancy, parent: VacancyDetailPresenter): List<BaseScreen2>
    {
        // The tabs go in the order chat, applicants, details, and absent tabs are dropped. With
        // neither chat nor applicants, the details tab is the only tab and sits at index 0.
        return listOfNotNull(
            if (vacancy.hasResponded || showChat)
            {
                // chatId comes from the initial vacancy, not from the current state.
                VacancyChatScreen(context, parent, vacancyState, vacancy.chatId)
            }
            else
            {
                null
            }
            ,
            if (vacancy.canViewApplicants)
            {
                ApplicantsPage(context, parent, vacancyState)
            }
            else
            {
                null
            },
            priviria.vacancy.VacancyDetailPresenter(parent, vacancyState, showChat))
    }

    /**
     * Gets the main view for the screen
     */
    private fun createView(parent: VacancyDetailPresenter): VacancyDetailView
    {
        // Example: with chat and applicants tabs present, the details tab is at index 2. If
        // hasChatTab is false, index 0 is selected, whichever tab is first.
        return VacancyDetailView(context, parent, if (hasChatTab) tabs.indexOfFirst { it is priviria.vacancy.VacancyDetailPresenter } else 0, vacancyState)
    }

    /**
     * Sends the request for the chat of this vacancy
     * while showing the loading overlay.
     */
    private fun loadChats()
    {
        chatJob?.cancel()
        screenView.loadingInOverlay = true

        // The path takes both ids from the vacancy now in vacancyState. The method lambda calls
        // delete, so this request removes the chat rather than fetching it.
        chatJob = JsonRequest3(
            path = "priviria/vacancies/" + screenView.vacancy.id + "/chats/" + screenView.vacancy.chatId,
            method = { delete(it) },
            body = jsonObjectOf(),
            onSuccess = { onChatsFinished() },
            failure = { message, responseCode -> showRetryAlert(message, responseCode) },
            onErrorMessage = { message, responseCode -> showErrorMessage(message, responseCode) }
        )
    }

    private fun onChatsFinished()
    {
        screenView.loadingInOverlay = false
        // This event passes the init filter, so screens that collect EventBus2 events are asked to
        // refresh before this one closes.
        EventBus2.post(VacancyRefreshEvent())
        // Close this screen.
        parentContainer?.pop()
    }

    private fun showRetryAlert(message: String?, responseCode: Int?)
    {
        screenView.loadingInOverlay = false
        // Retry calls loadChats again, which cancels the old request and shows the overlay once
        // more.
        screenView.alertHandler = AlertDialog.retryCancelDialog {
            this.retryRequest(it)
        }
    }

    private fun retryRequest(@Suppress("UNUSED_PARAMETER") alertDialog: AlertDialog)
    {
        loadChats()
    }

    private fun showErrorMessage(errorMessage: String?, responseCode: Int?)
    {
        screenView.loadingInOverlay = false
        // A null message shows as an empty dialog body.
        screenView.alertHandler = AlertDialog.okDialog(getStringResource(context, StringIds.errorTitle), errorMessage.orEmpty())
    }

    private fun onDeleteButtonClicked()
    {
        // Nothing is sent until the user confirms; confirming starts loadChats.
        screenView.alertHandler = AlertDialog.confirmationDialog(
            context.getStringResource(StringIds.deleteConfirmationTitle),
            context.getStringResource(StringIds.deleteConfirmationMessage),
            context.getStringResource(StringIds.deleteConfirmationButton),
            onConfirmClicked = {
                this.retryFromDialog(it)
            }
        )
    }


    private fun retryFromDialog(@Suppress("UNUSED_PARAMETER") alertDialog: AlertDialog)
    {
        loadChats()
    }

    private fun navigateBack()
    {
        // Does nothing when the screen has no parent container.
        parentContainer?.pop()
    }
}
