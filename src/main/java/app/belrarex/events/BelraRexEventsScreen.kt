package app.belrarex.events

import alnotix.BelraRexEvent
import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.belrarex.registration.ItemListPresenter
import app.core.AlertDialog
import app.core.EventBus2
import app.core.UserRole
import app.data.request.LoginSuccessEvent
import app.main.StringIds
import app.session.UserSession
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.screens.belrarex.login.BelraRexLoginScreen

/**
 * The "My events" page of the intro week programme: the events the logged-in intro-week user
 * registered for (GET events/me), grouped by day, or a prompt to log in.
 */
class BelraRexEventsScreen(context: Context, lifecycleOwner: LifecycleOwner) : ItemListPresenter(context, lifecycleOwner) {

    private val content = BelraRexProgramMyEventsPageView(this)

    /** The list's load error dialog, shown by the view. */
    val alertDialogState: State<AlertDialog?> = derivedStateOf { itemStore.dialog }

    /**
     * True while an intro-week user is logged in: the view then shows the list, else the login prompt. Read again
     * when the page shows and after a login, so the view follows it.
     */
    val isLoading2: Boolean
        get() = loggedIn

    private var loggedIn by mutableStateOf(UserSession.isLoggedInAs(UserRole.BelraRexUser))

    override fun onCreate() {
        super.onCreate()
        // a login from this page (or the programme's user button) shows and loads the user's events at once
        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<LoginSuccessEvent>().collect {
                loggedIn = UserSession.isLoggedInAs(UserRole.BelraRexUser)
                loadEvents(true)
            }
        }
    }

    override fun onEnter() {
        loggedIn = UserSession.isLoggedInAs(UserRole.BelraRexUser)
        super.onEnter()
    }

    override fun getTitle(context: Context) = getStringResource(context, StringIds.myEventsTabTitle)

    override fun createContent() = content

    /** The dialog shows only while this page is the current tab. */
    fun hasAlert() = active

    fun openLogin() {
        navigator?.push(BelraRexLoginScreen())
    }

    override fun loadEvents(refresh: Boolean) {
        if (!isLoading2) return
        itemStore.resetPaging(!refresh)
        itemStore.request = PagedListRequest2(
            page = itemStore.pageNumber,
            path = "events/me",
            parser = { BelraRexEvent(it) },
            onSuccess = { count, items -> itemStore.onItemsLoaded(!refresh, count, items) },
            onError = { _, _ -> itemStore.onAfterRequestFailure(!refresh, context) { loadEvents(refresh) } }
        )
    }
}
