/*
 * Loads one split-bill group by id, exposes it as Compose state, and turns load failures into
 * dialogs. Loads start from onEnter when the last successful sync is older than thirty minutes,
 * from reload, from retry, and on every GroupCreatedEvent seen on EventBus2 after onCreate. Each
 * load cancels the previous request and raises the loading flag. The flag is cleared by the
 * success handler, which also stores the group and the sync time, or by the error handler, which
 * sets dialog. The group state feeds hasItems and the page view built from this model.
 */
package app.splitbill.group

import android.content.Context
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import app.core.AlertDialog
import app.core.AppContextProvider
import app.core.EventBus2
import app.main.StringIds
import app.screens.base.BaseScreen2
import app.screens.ScreenView
import app.screens.base.CheckInPageContent
import app.member.UserProfileScreen
import app.util.getStringResource
import splitbill.SplitBillGroup
import splitbill.SplitBillGroupMember
import splitbill.GroupCreatedEvent
import app.splitbill.group.SplitBillGroupDetailInformationPageView
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.ItemListRequest

open class GroupDetailViewModel (private val lifecycleOwner: LifecycleOwner, private val groupId: String) : BaseScreen2() {
    override fun getTitle(context: Context): String = getStringResource(context, StringIds.informationPageTabTitle)

    var group: SplitBillGroup? by mutableStateOf(null)
    /**
     * Derived state, so it recomputes only when group changes; it is false while no group is
     * loaded.
     */
    private val hasItems by derivedStateOf { group?.availableSpots?.let { it > 0 } ?: false }
    fun hasItems() = hasItems

    var dialog: AlertDialog? by mutableStateOf(null)

    // *** Event reload ***

    override fun onCreate() {
        super.onCreate()
        // The collector runs in the lifecycle owner's scope, so it stops when that owner is
        // destroyed, not when this screen pauses or closes.
        lifecycleOwner.lifecycleScope.launch {
            EventBus2.events
                    .filterIsInstance<GroupCreatedEvent>()
                    .collect {
                        // Throws CancellationException if the collecting coroutine was cancelled,
                        // so a cancelled collector does not start another load.
                        currentCoroutineContext().ensureActive()
                        loadGroup()
                    }
        }
    }

    // *** Reloading ***

    override fun onEnter() {
        // The limit is 1 × 30 × 60 × 1,000 = 1,800,000 ms, which is thirty minutes. lastSyncTime
        // starts at 0, so the first enter always loads.
        if (System.currentTimeMillis() - lastSyncTime > 1.toLong() * 30.toLong() * 60.toLong() * 1_000.toLong()) {
            loadGroup()
        }
    }

    private val content = SplitBillGroupDetailInformationPageView(this)

    private var lastSyncTime: Long = 0
    /**
     * Holds the latest request so that a new load, onPause and onClose can cancel it.
     */
    private var activeRequest: NetworkRequest? = null

    fun reload() {
        loadGroup()
    }

    override fun onPause() {
        activeRequest?.cancel()
    }

    override fun onClose() {
        activeRequest?.cancel()
    }

    protected open fun loadGroup() {
        activeRequest?.cancel()
        setLoading(true)
        activeRequest = ItemListRequest<SplitBillGroup>(
            url = "splitBill/groups/$groupId",
            parser = { jsonObject -> SplitBillGroup.parse(jsonObject) },
            onSuccess = { group -> onGroupLoaded(group)},
            onError = { volleyError, httpErrorCode -> onLoadError(volleyError, httpErrorCode) }
        )
    }

    private fun onGroupLoaded(group: SplitBillGroup) {
        // The time is set only on success, so after a failed or cancelled load the next onEnter is
        // still due to reload.
        this.lastSyncTime = System.currentTimeMillis()
        setLoading(false)
        this.group = group
    }

    private fun onLoadError(volleyError: String, httpErrorCode: Int?) {
        setLoading(false)
        // A 404 gives a plain OK dialog that pops the screen. Any other error gives a retry/cancel
        // dialog.
        dialog = if (httpErrorCode == 404) {
            AlertDialog.okDialog(
                title = context.getStringResource(StringIds.groupNotFoundDialogTitle),
                text = getStringResource(context, StringIds.groupNotFoundDialogMessage),
                onOKClicked = { navigator?.pop() }
            )
        } else {
            AlertDialog.retryCancelDialog(
                    onCancelClicked = {
                        if (group == null) navigator?.pop()
                    },
                    onRetryClicked = { loadGroup() }
            )
        }
    }

    fun getGroupId() = groupId

    override fun onRefresh() {
        // Clearing dialog dismisses any error dialog that is still shown.
        dialog = null
    }

    fun navigateToGroupDetails() {
        group?.let { navigator?.push(SplitBillGroupDetailScreen(it)) }
    }

    fun navigateToUserProfile(member: SplitBillGroupMember) {
        navigator?.push(UserProfileScreen(member.id))
    }

    /**
     * Resolved from AppContextProvider on every access rather than held as a field.
     */
    val context : Context
        get() = AppContextProvider.getContext()

    override fun createContent(): CheckInPageContent {
        return content
    }

}
