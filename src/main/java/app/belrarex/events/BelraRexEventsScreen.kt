package app.belrarex.events

import alnotix.BelraRexEvent
import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.lifecycle.LifecycleOwner
import app.belrarex.registration.ItemListPresenter
import app.core.AlertDialog
import app.core.UserRole
import app.main.StringIds
import app.session.UserSession
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.belrarex.login.BelraRexLoginScreen

/**
 * The "My events" page of the intro week programme: the events the logged-in intro-week user
 * registered for (GET events/me), grouped by day, or a prompt to log in.
 */
class BelraRexEventsScreen(context: Context, lifecycleOwner: LifecycleOwner) : ItemListPresenter(context, lifecycleOwner) {

    private val content = BelraRexProgramMyEventsPageView(this)

    /** The list's load error dialog, shown by the view. */
    val alertDialogState: State<AlertDialog?> = derivedStateOf { itemStore.dialog }

    /** True while an intro-week user is logged in: the view then shows the list, else the login prompt. */
    val isLoading2: Boolean
        get() = UserSession.isLoggedInAs(UserRole.BelraRexUser)

    override fun getTitle(context: Context) = getStringResource(context, StringIds.myEventsTabTitle)

    override fun createContent() = content

    /** The dialog shows only while this page is the current tab. */
    fun hasAlert() = active

    fun openLogin() {
        navigator?.push(BelraRexLoginScreen())
    }

    override fun setLoading2(refresh: Boolean) {
        if (!isLoading2) return
        itemStore.resetPaging(!refresh)
        itemStore.request = PagedListRequest2(
            page = itemStore.pageNumber,
            path = "events/me",
            parser = { BelraRexEvent(it) },
            onSuccess = { count, items -> itemStore.onItemsLoaded(!refresh, count, items) },
            onError = { _, _ -> itemStore.onAfterRequestFailure(!refresh, context) { setLoading2(refresh) } }
        )
    }
}
