/*
 * Holds the Compose state for editing a user's personal group items: the loaded profile, the
 * current selection, busy flags and the dialog to show. loadGroups fills selectedItems from the
 * fetched profile. openEditor passes a picker screen to the host through onPicked, and the
 * picker's result replaces the selection for one item type. confirmAndSave either dismisses, saves
 * straight away, or first asks the user to confirm. Every result is shown through the dialog
 * property, and the success path ends by posting an update event and calling onDismiss.
 */
package app.groupedit

import ixvario.screen.IxvarioItem
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus2
import app.main.StringIds
import app.screens.Screen
import app.util.getStringResource
import app.util.jsonObjectOf
import app.util.Logger
import app.forms3.EventGroupsUpdatedAfterSync
import nl.fentevex.base.networking.requests.UserRequest
import org.json.JSONArray
import app.config.ItemType
import app.ixvario.model.UserProfile

class PersonalGroupsController(
    private val activity: AppCompatActivity,
    private var user: UserProfile
) {

    /**
     * Set true when a save is sent and false again when either result dialog is built.
     */
    var isSaving: Boolean by mutableStateOf(false)

    var isFetching: Boolean by mutableStateOf(false)
        private set

    private val isBusy: Boolean by derivedStateOf { isSaving || isFetching }

    var request: UserRequest? = null
        private set

    var dialog: AlertDialog? by mutableStateOf(null)
    var isProcessing: Boolean by mutableStateOf(false)

    var isRefreshing: Boolean by mutableStateOf(false)
    val selectedItems: SnapshotStateList<IxvarioItem> = mutableStateListOf()

    /**
     * These default to no-ops, so calls made before the host assigns them do nothing.
     */
    var onDismiss: () -> Unit = ::noOp
    var onPicked: (Screen) -> Unit = ::ignoreResult

    // Only item types that carry a link flag are offered
    val linkedItems: SnapshotStateList<ItemType> = mutableStateListOf<ItemType>().apply {
        // The list is filled once at construction, so later changes to the user settings are not
        // picked up.
        addAll(
            AppConfig
                .currentUserSettings
                .ixvarioStructure
                .itemTypes
                .values
                .filter { it.isLinked() != null }
        )
    }
    /**
     * Types whose isLinked() is false are still offered, but only a true value makes this flag
     * true.
     */
    val hasLinkedItems: Boolean by derivedStateOf { linkedItems.any { it.isLinked() == true } }
    /**
     * Set only by a picker result. Until then confirmAndSave closes without sending anything.
     */
    private var itemsLoaded: Boolean = false

    var saveRequest: SaveGroupsRequest? = null
        private set

    private var lastLoadTime: Long = 0L
    private var needsRefresh: Boolean = true

    val context: Context
        get() = activity


    private fun ignoreResult(screen: Any?) {}
    private fun noOp() {}


    /**
     * Any earlier request is cancelled before the new one is assigned. On success the profile and
     * the whole selection are replaced, so unsaved picker changes are lost. On failure an error
     * dialog offers to retry.
     */
    fun loadGroups() {
        request?.cancel()

        isFetching = true

        request = UserRequest(
            isSelf = true,
            onSuccess = { newUser ->
                lastLoadTime = System.currentTimeMillis()
                isFetching = false
                user = newUser
                selectedItems.clear()
                selectedItems.addAll(user.ixvarioItems)
                isRefreshing = true
            },
            onFailure = { error, integer ->
                showErrorDialog(error, integer)
            }
        )
    }

    private fun showErrorDialog(error: String, integer: Int?) {
        isFetching = false

        dialog = AlertDialog().apply {
            setTitle(getStringResource(context, StringIds.loadErrorTitle))
            setText(getStringResource(context, StringIds.loadErrorMessage))
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                retryFromError()
            }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }
    }

    private fun retryFromError() {
        loadGroups()
    }

    /**
     * Marks the data stale only when more than 1,800,000 ms (30 minutes) have passed since the
     * last successful load. For example, at 29 minutes nothing changes. This method never clears
     * the flag.
     */
    fun markStale() {
        val now = System.currentTimeMillis()
        val diff = now - lastLoadTime

        if (diff > 30 * 60 * 1000L)
            needsRefresh = true
    }

    fun refreshIfNeeded() {
        if (!needsRefresh)
            return

        // The flag is cleared before loading, so a failed load is not repeated by this method
        // until markStale sets the flag again. Because lastLoadTime only moves on success, the
        // next markStale call after a failure will set it.
        needsRefresh = false
        loadGroups()
    }


    fun openEditor(
        type: ItemType,
        ixvarioItems: List<IxvarioItem>
    ) {
        Logger.log(ixvarioItems.joinToString("\n") { itemLabel(it) })

        // The given items are passed as the picker's preselection, and its result is routed to
        // onItemsLoaded.
        val screen = ItemPicker(
            type,
            selectedItems = ixvarioItems,
            onSelected = { picked ->
                onItemsLoaded(type, picked)
            },
        )

        onPicked(screen)
    }

    private fun itemLabel(item: IxvarioItem): CharSequence {
        return item.displayTitle
    }

    private fun onItemsLoaded (
        type: ItemType,
        items: List<IxvarioItem>
    ) {
        itemsLoaded = true
        // The picker's result replaces every selected item of that type, matched by type id. Items
        // of other types are kept.
        selectedItems.removeAll { matchesType(type, it) }
        // For example, with A (type 1) and B (type 2) selected, a type 1 pick of C and D leaves B,
        // C and D.
        selectedItems.addAll(items)
    }

    private fun matchesType (type: ItemType, item: IxvarioItem) : Boolean {
        return item.type.id == type.id
    }

    /**
     * Sends every selected item's id and years, including -1 for blank years. Any earlier save
     * request is cancelled first.
     */
    private fun saveGroups() {

        val array = JSONArray()

        for (item in selectedItems) {

            val dict = jsonObjectOf(
                "id" to item.id,
                "startYear" to item.startYear,
                "endYear" to item.endYear
            )

            array.put(dict)
        }

        saveRequest?.cancel()
        isSaving = true

        saveRequest = SaveGroupsRequest(
            bodyJson = array,
            onSuccess = {
                onSaveSuccess()
            },
            onFailure = {
                onSaveFailed()
            }
        )
    }

    fun confirmAndSave() {

        if (!itemsLoaded) {
            onDismiss()
            return
        }

        val config = AppConfig.currentUserSettings.managerConfig
        if (!config.ixvarioItemUserChangeRequestsEnabled) {
            saveGroups()
            return
        }

        // Only id sets are compared, so order and year edits do not count. For example, {1,2}
        // before and {2,1} after saves without asking.
        val beforeIds = user.ixvarioItems.map { it.id }.toSet()
        val afterIds = selectedItems.map { it.id }.toSet()

        if (beforeIds != afterIds) {

            val alert = AlertDialog()

            alert.setTitle(getStringResource(context, StringIds.confirmChangesTitle))
            alert.setText(getStringResource(context, StringIds.confirmChangesMessage))

            alert.setConfirmButton(getStringResource(context, StringIds.confirmChanges)) {
                saveGroups()
            }

            alert.setCancelButton(getStringResource(context, StringIds.cancel))

            dialog = alert
            return
        }

        saveGroups()
    }

    private fun showSaveSucceededDialog() {
        isSaving = false

        // This dialog has no cancel button, so its OK button is the only way on, which posts the
        // event and closes.
        dialog = AlertDialog().apply {
            setTitle(getStringResource(context, StringIds.groupsSavedTitle))
            setText(getStringResource(context, StringIds.groupsSavedMessage))
            setConfirmButton(getStringResource(context, StringIds.ok)) {
                notifySavedAndClose()
            }
        }
    }

    private fun notifySavedAndClose() {
        EventBus2.post(EventGroupsUpdatedAfterSync())
        onDismiss()
    }

    private fun showSaveFailedDialog() {
        isSaving = false

        dialog = AlertDialog().apply {
            setTitle(getStringResource(context, StringIds.saveErrorTitle))
            setText(getStringResource(context, StringIds.saveErrorMessage))
            // A retry rebuilds the body from the selection as it stands when the button is
            // pressed.
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                saveGroups()
            }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }
    }

    private fun onSaveFailed() {
        showSaveFailedDialog()
    }

    private fun onSaveSuccess() {
        showSaveSucceededDialog()
    }
}
