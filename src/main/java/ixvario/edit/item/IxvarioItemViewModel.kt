/*
 * Holds the edit-screen state for one item and runs its network work. Members load through a paged
 * request, gated by the needsRefresh flag and a 30-minute staleness check, and each result
 * replaces the observed member list. A picked or captured photo comes back through activityResult
 * and is copied to a file on an IO coroutine. save then uploads that photo, followed by the
 * description if markPendingSave was called. Each successful upload or save broadcasts the updated
 * item to EventBus listeners, and every failure shows a retry alert. onCleared aborts outstanding
 * requests and releases the image helper.
 */
package ixvario.edit.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.text.input.TextFieldValue
import app.almanac.GroupMember
import app.almanac.PhotoUploadRequest
import app.almanac.ItemUpdateRequest
import app.core.EventBus
import app.core.ImagePicker
import app.core.AlertDialogHandler
import app.core.AppConfig
import app.main.StringIds
import app.util.getStringResource
import app.util.jsonObjectOf
import ixvario.screen.IxvarioItem
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Edit state for one ixvario item: its members, description text and a picked photo. Compose reads
 * the mutableState fields, so writes to them belong on the main thread.
 */
class IxvarioItemViewModel(
    private val activity: AppCompatActivity,
    private val ixvarioItem: IxvarioItem
) {

    private val cameraHelper = ImagePicker()
    private var membersRequest: NetworkRequest? = null
    private var descriptionSaver: ItemUpdateRequest? = null
    private var photoUploader: PhotoUploadRequest? = null

    /**
     * This plain field holds the file that save uploads. It is written from the IO coroutine in
     * uploadPhoto, while _pendingPhotoFile is the Compose-observed copy set on the main thread
     * afterwards.
     */
    private var photoFile: File? = null
    private val _canEdit = AppConfig.currentUserSettings.managerConfig.ixvarioItemUserChangeRequestsEnabled
    private val _isReadOnly = AppConfig.currentUserSettings.managerConfig.manageIxvarioItemUsersEnabled
    /**
     * It starts as true, so the first loadIfNeeded call fetches members.
     */
    private var needsRefresh = true
    private val _isBusy = mutableStateOf(false)
    private val _isUploading = mutableStateOf(false)
    private val _isRefreshing = mutableStateOf(false)
    private val _alert = mutableStateOf<AlertDialogHandler?>(null)
    private val _needsPermissionPrompt = mutableStateOf(false)
    private val _members = mutableStateListOf<GroupMember>()
    /**
     * This is recomputed from _members whenever the list changes, keeping only entries whose
     * isGroupAdmin is true.
     */
    private val _adminMembers by derivedStateOf { _members.filter { it.isGroupAdmin } }
    private val _title = mutableStateOf<String?>(ixvarioItem.title)
    private val _pendingPhotoFile = mutableStateOf<File?>(null)
    private val _description = mutableStateOf(TextFieldValue(ixvarioItem.description))
    /**
     * markPendingSave sets this, and nothing shown here sets it back to false. save and
     * onSaveResult read it to decide whether a description save must run.
     */
    private var _hasPendingSave = false
    private val _scrollPosition = LazyListState()
    private val _lastEditTime = mutableStateOf(0L)
    var updateInterval by mutableStateOf(IntSize.Zero)
    var onInfoClicked: () -> Unit = {}
    var onDetailsClicked: () -> Unit = {}
    var onCloseClicked: () -> Unit = {}
    var onMemberClicked: (GroupMember) -> Unit = {}

    private var _uploadJob: Job? = null

    /**
     * A value of 0 makes the first invalidateIfStale call always mark the members stale.
     */
    private var lastRefreshTime: Long = 0L


    // ---- Members ----

    private fun fetchMembers() {

        setRefreshing(true)

        // The earlier request is aborted before the reference is replaced, so onCleared and later
        // refreshes only ever hold the newest one.
        membersRequest?.abort()
        membersRequest = PagedListRequest2 (

            pageSize = -1,

            path = "${ixvarioItem.type.apiPath}/${ixvarioItem.id}/manager/members",

            parser = { json -> toMember(json) },

            onSuccess = { count, data -> onMembersLoaded(count, data) },

            onError = { msg, code -> onMembersError(msg, code) },

        )

    }

    /**
     * The alert's retry button calls fetchMembers again, which sets the refreshing flag back on.
     */
    private fun onMembersError(message: String, code: Int?) {

        setRefreshing(false)

        val handler = AlertDialogHandler()

        handler.title = (

            getStringResource(getContext(), StringIds.membersErrorTitle)

        )

        handler.text = (

            getStringResource(getContext(), StringIds.membersErrorMessage)

        )

        handler.setConfirmButton (

            title = getStringResource(getContext(), StringIds.retry),

        ) { fetchMembers() }

        handler.setCancelButton (

            getStringResource(getContext(), StringIds.cancel)

        )

        setAlert(handler)

    }

    private fun toMember(m: JSONObject): GroupMember {

        return GroupMember(m)

    }

    /**
     * count is ignored. The list is cleared before the new data is added, so repeated loads
     * replace entries instead of appending duplicates.
     */
    private fun onMembersLoaded(count: Int, data: List<GroupMember>) {

        lastRefreshTime = System.currentTimeMillis()

        setRefreshing(false)

        _members.clear()
        _members.addAll(data)

    }

    /**
     * Members are fetched only when _isReadOnly is true, and that value comes from
     * manageIxvarioItemUsersEnabled. Otherwise the call just clears needsRefresh.
     */
    private fun loadOnce() {

        setNeedsRefresh(false)

        if(!_isReadOnly)
            return

        fetchMembers()

    }

    fun loadIfNeeded() {

        if (needsRefresh) {
            // The flag is cleared before loading, so a second call made while the fetch is still
            // running does not start another one.
            needsRefresh = false
            loadOnce()
        }

    }

    // Marks the members as stale once the last load is older than 30 minutes
    fun invalidateIfStale() {

        // Example: with the last load at time T, a call at T + 1,800,001 ms marks the members
        // stale, while one at T + 1,800,000 ms does not. The next loadIfNeeded call then reloads
        // them.
        if (System.currentTimeMillis() - lastRefreshTime > 1800000L)
            needsRefresh = true

    }

    fun getAdminMembers(): List<GroupMember> = _adminMembers


    fun getPhotoFile(): File? = photoFile

    fun getCameraHelper(): ImagePicker = cameraHelper

    /**
     * The method does nothing when no photo file has been prepared. Success goes to onSaveResult
     * and failure goes to onUploadError.
     */
    private fun uploadPendingPhoto() {

        val photoFile = photoFile ?: return

        photoUploader?.abort()
        setUploading(true)

        photoUploader = PhotoUploadRequest(

            image = photoFile,
            onSuccess = { onSaveResult(it) },
            onFailure = { onUploadError() },
            itemId = ixvarioItem.id,
            itemType = ixvarioItem.type

        )

    }

    private fun onUploadError() {

        setUploading(false)

        val handler = AlertDialogHandler()

        handler.title = (getStringResource(getContext(), StringIds.photoErrorTitle))
        handler.text = (getStringResource(getContext(), StringIds.photoErrorMessage))

        // Retry calls uploadPendingPhoto, which reuses the same photoFile.
        handler.setConfirmButton(
            getStringResource(getContext(), StringIds.retry)
        ) { uploadPendingPhoto() }

        handler.setCancelButton (

            getStringResource(getContext(), StringIds.cancel)

        )

        setAlert(handler)

    }

    /**
     * The body sends only the current text of the description field. Success goes to
     * onUpdateResult and failure goes to onSaveError.
     */
    private fun saveDescription() {

        val obj = jsonObjectOf("description" to _description.value.text)

        descriptionSaver?.abort()
        setUploading(true)

        descriptionSaver = ItemUpdateRequest (

            itemId = ixvarioItem.id,
            itemType = ixvarioItem.type,
            bodyJson = obj,
            onSuccess = { onUpdateResult(it) },
            onFailure = { onSaveError(it) }

        )

    }

    private fun onSaveError(message: String) {

        setUploading(false)

        val handler = AlertDialogHandler()

        handler.title = (getStringResource(getContext(), StringIds.descriptionErrorTitle))

        // When the server message is empty, the built-in description error text is shown instead.
        handler.text = (

            if (message.isEmpty()) getStringResource(getContext(), StringIds.descriptionErrorMessage) else message
        )

        handler.setConfirmButton (

            title = getStringResource(getContext(), StringIds.retry),

        ) { saveDescription() }

        handler.setCancelButton (

            getStringResource(getContext(), StringIds.cancel),

        )

        setAlert(handler)

    }

    private fun onUpdateResult(it: IxvarioItem) {

        setUploading(false)

        val items = listOf(it)

        if (items.isNotEmpty()) {
            // Every handler registered under IxvarioItem::class must accept List<IxvarioItem>. Any
            // other type fails at this cast.
            val handlers = EventBus.listeners[IxvarioItem::class]
            if (handlers != null)
                for (h in handlers)
                    (h as (List<IxvarioItem>) -> Unit)(items)
        }

        // The OK button calls onCloseClicked, so confirming the saved dialog leaves the screen.
        val handler = AlertDialogHandler()
        handler.title = (getStringResource(getContext(), StringIds.descriptionSavedTitle))

        handler.text = (getStringResource(getContext(), StringIds.descriptionSavedMessage))

        handler.setConfirmButton (

            title = getStringResource(getContext(), StringIds.ok),

        ) { onCloseClicked() }

        setAlert(handler)

    }

    /**
     * This runs after a successful photo upload. It notifies the same EventBus listeners as
     * onUpdateResult before deciding whether a description save follows.
     */
    private fun onSaveResult(it: IxvarioItem) {

        val items = listOf(it)
        if (items.isNotEmpty()) {
            val handlers = EventBus.listeners[IxvarioItem::class]

            if (handlers != null)
                for (h in handlers)
                    (h as (List<IxvarioItem>) -> Unit)(items)
        }


        // With a description pending, _isUploading stays true and saveDescription takes over, so
        // the user sees only the description result alert. Without one, the photo-saved alert is
        // shown here.
        if (_hasPendingSave) {
            saveDescription()
        } else {

            setUploading(false)

            val handler = AlertDialogHandler()

            handler.title = (

                getStringResource(getContext(), StringIds.photoSavedTitle)

            )

            handler.text = (

                getStringResource(getContext(), StringIds.photoSavedMessage)

            )

            handler.setConfirmButton (

                title = getStringResource(getContext(), StringIds.ok),

            ) { onCloseClicked() }

            setAlert(handler)

        }

    }

    fun getLastEditTime(): Long = _lastEditTime.value

    /**
     * The image is copied to a file on Dispatchers.IO, and the observed pending file is then set
     * on Main. An exception is printed and shows no alert.
     */
    fun uploadPhoto(photoUri: Uri) {

        setUploading(true)

        // A newer pick cancels the earlier copy job, so only the latest photo ends up in
        // photoFile.
        _uploadJob?.cancel()
        _uploadJob = GlobalScope.launch(Dispatchers.IO) {

            try {

                photoFile = cameraHelper.fetchImageToFile(activity, photoUri)
                cameraHelper.deleteCurrentPhoto()

                withContext(Dispatchers.Main) {

                    savePhotoLocally()

                }

            } catch (e: Exception) {

                e.printStackTrace()

            } finally {

                // The current job is captured here so the block below can tell whether a newer
                // uploadPhoto call has replaced it.
                val job = coroutineContext[Job]
                GlobalScope.launch(Dispatchers.Main) {
                    // The flags are cleared only when this job is still the current one. A newer
                    // upload that has started meanwhile keeps its uploading flag and its job
                    // reference.
                    if (_uploadJob === job) {
                        _uploadJob = null
                        clearUploading()
                    }
                }

            }

        }

    }

    private fun savePhotoLocally() {

        setPendingPhotoFile(this.photoFile)

    }

    /**
     * This aborts every request this class holds, cancels the photo copy job, unregisters the
     * picker launcher and clears its image directory.
     */
    fun onCleared() {

        membersRequest?.abort()
        descriptionSaver?.abort()
        photoUploader?.abort()

        _uploadJob?.cancel()

        cameraHelper.unregisterLauncher()
        cameraHelper.clearImageDir(activity)

    }

    fun requestPhotoPermission() {

        cameraHelper.pickFromGallery(activity)

    }

    /**
     * The result is forwarded to the image helper. A non-null uri starts uploadPhoto, and a null
     * uri is ignored.
     */
    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        cameraHelper.handleActivityResult (

            requestCode = requestCode,
            resultCode = resultCode,
            intent = data,
            handleImage = { uri -> uri?.let { uploadPhoto(it) } }

        )

    }

    fun getScrollPosition(): LazyListState = _scrollPosition

    /**
     * On a device with a camera, this only raises the permission-prompt flag for the UI to act on,
     * and launchCamera does the capture. Without a camera, it opens the gallery at once.
     */
    fun startCapture() {

        if(cameraHelper.hasCamera(activity))
            setNeedsPermissionPrompt(true)
        else
            cameraHelper.pickFromGallery(activity)

    }

    /**
     * A photo is sent first, and onSaveResult chains the description save if one is pending. With
     * nothing to send, onCloseClicked fires at once.
     */
    fun save() {

        // A pending photo always takes priority. The description, if pending, is chained from
        // onSaveResult, not started here.
        if (photoFile != null) {
            uploadPendingPhoto()
            return
        }

        if (_hasPendingSave) {
            saveDescription()
            return
        }

        onCloseClicked()

    }

    fun getMembers(): SnapshotStateList<GroupMember> = _members

    fun getIsUploading(): Boolean = _isUploading.value

    fun getIsReadOnly(): Boolean = _isReadOnly

    fun getIsRefreshing(): Boolean = _isRefreshing.value

    fun getNeedsPermissionPrompt(): Boolean = _needsPermissionPrompt.value

    fun getCanEdit(): Boolean = _canEdit

    fun getActivity(): AppCompatActivity = activity

    fun getAlert(): AlertDialogHandler? = _alert.value

    fun getIxvarioItem(): IxvarioItem = ixvarioItem

    fun getTitle(): String? = _title.value

    fun getPendingPhotoFile(): File? = _pendingPhotoFile.value

    fun getContext(): Context = activity

    fun dismissAlert() {

        setAlert(null)

    }

    fun refreshMembers() {

        fetchMembers()

    }

    fun launchCamera() {

        // Any alert produced by the helper, such as one about permissions, is shown through the
        // same alert state as the network errors.
        cameraHelper.launchCameraWithPermission(activity) { alertHandler -> setAlert(alertHandler) }

    }

    /**
     * The MutableState itself is returned, so the text field writes straight into the value that
     * saveDescription reads.
     */
    fun getDescription(): MutableState<TextFieldValue> = _description

    fun setLastEditTime(`value`: Long) {

        _lastEditTime.value = value

    }


    private fun clearUploading() {

        setUploading(false)

    }

    /**
     * This must be called after the user changes the description. Otherwise save skips the
     * description and just closes.
     */
    fun markPendingSave() {

        _hasPendingSave = true

    }

    fun setUploading(`value`: Boolean) {

        _isUploading.value = value

    }

    fun setBusy(`value`: Boolean) {

        _isBusy.value = value

    }

    fun setAlert(`value`: AlertDialogHandler?) {

        _alert.value = value

    }

    fun setRefreshing(`value`: Boolean) {

        _isRefreshing.value = value

    }

    fun setNeedsPermissionPrompt(`value`: Boolean) {

        _needsPermissionPrompt.value = value

    }

    fun setPhotoFile(`value`: File?) {

        photoFile = value

    }

    fun setPendingPhotoFile(`value`: File?) {

        _pendingPhotoFile.value = value

    }

    /**
     * Setting the job from outside changes which job the finally block in uploadPhoto treats as
     * current.
     */
    fun setUploadJob(`value`: Job?) {

        _uploadJob = value

    }

    /**
     * Setting this to true makes the next loadIfNeeded call fetch members again.
     */
    fun setNeedsRefresh(`value`: Boolean) {

        needsRefresh = value

    }
}
