/*
 * Shows one applicant of a vacancy in two tabs, the vacancy chat and the applicant's profile,
 * under a bar titled with the applicant's name. The presenter owns a profile state that both the
 * profile page and the view read. loadProfile fills it after the tabs are installed, and the bar
 * falls back to a fixed title while it is null. A failed load puts a retry dialog on the profile
 * page, and the page also receives loadProfile as its own reload callback.
 */
package app.priviria.chatprofile

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.dorraro.VacancyChatScreen
import app.ixvario.model.UserProfile
import app.main.StringIds
import app.priviria.chatprofile2.PriviRiaChatProfile
import app.priviria.chatprofile2.PriviRiaChatProfilePage
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import dalnono.PriviRiaVacancy
import nl.fentevex.base.networking.requests.ItemListRequest
import priviria.chat.PriviRiaChatSummary

/**
 * One applicant of a vacancy as its owner sees them: the chat with the applicant and the
 * applicant's profile (GET users/{id}), each as a tab.
 */
class ChatProfilePresenter(
    private val applicantId: String,
    private val chatId: String?,
    private val vacancy: MutableState<PriviRiaVacancy>
) : BaseScreen() {

    /**
     * Builds the screen from a chat summary, taking the applicant's id and the chat id that is
     * passed on to the chat tab.
     */
    constructor(chat: PriviRiaChatSummary, vacancyState: MutableState<PriviRiaVacancy>) :
        this(chat.applicant.id, chat.chatId, vacancyState)

    /**
     * Null until the first successful load; setting it recomposes the bar title and anything else
     * reading it.
     */
    private val profileState = mutableStateOf<UserProfile?>(null)
    /**
     * Kept so that a reload or onDestroy can cancel the request still pending.
     */
    private var profileRequest: ItemListRequest<PriviRiaChatProfile>? = null
    /**
     * Lazy because it takes loadProfile as a function reference, which the page can call to
     * reload.
     */
    private val profilePage by lazy { PriviRiaChatProfilePage(profileState, ::loadProfile) }

    /**
     * Chat first, profile second; BaseScreen hands each tab this screen and the stack, calls
     * onCreate, and then adds them to the view.
     */
    override val tabs: List<BaseScreen2> by lazy { listOf(VacancyChatScreen(context, this, vacancy, chatId), profilePage) }

    override val screenView by lazy { ChatProfileView(context, this, profileState) }

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { parentContainer?.pop() }
        // The first load starts only after super has created the tabs and added them to the view,
        // so profilePage exists when setLoading is called.
        loadProfile()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a profile load still pending when the screen goes away.
        profileRequest?.cancel()
    }

    private fun loadProfile() {
        // Any earlier request is cancelled before the new one replaces it in profileRequest, so a
        // retry never leaves two loads tracked.
        profileRequest?.cancel()
        profilePage.setLoading(true)
        // One answer carries both the form fields for the page and the profile for the title; the
        // error dialog's retry calls loadProfile again.
        profileRequest = ItemListRequest(
            url = "users/$applicantId",
            parser = PriviRiaChatProfile::parse,
            onSuccess = { chatProfile ->
                profilePage.setLoading(false)
                profilePage.setFields(chatProfile.fields)
                profileState.value = chatProfile.profile
            },
            onError = { _, _ ->
                profilePage.setLoading(false)
                profilePage.setOverlay(AlertDialog.retryCancelDialog { loadProfile() })
            }
        )
    }
}

/**
 * Tabs of [ChatProfilePresenter] under a bar with the applicant's name.
 */
class ChatProfileView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val profileState: MutableState<UserProfile?>
) : BaseTabbedScreenView(context, lifecycleOwner, 0) {

    /**
     * Set by the presenter in installInsetsListener; until then a back tap does nothing.
     */
    var onBackButtonClicked: () -> Unit = {}

    @Composable
    override fun renderBody() {
        // The title is held to one line with an ellipsis, so a long name never wraps the bar.
        topAppBarAndStatusBarWithPartShadow(
            title = {
                Text(profileState.value?.displayName ?: stringResource(StringIds.chatProfileTitle), overflow = TextOverflow.Ellipsis, maxLines = 1)
            },
            navigationIcon = { NavigationBackButton { onBackButtonClicked() } },
            shadowAlpha = 0f
        )
    }
}
