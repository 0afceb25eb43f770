/*
 * Holds the screen side of a chat profile. The profile lives in state passed in by the caller,
 * while the overlay and field list are Compose states owned by this page, so setting them
 * recomposes the lazily built view. Refreshes go through the caller's loadProfile callback, and
 * pausing cancels any stored request.
 */
package app.priviria.chatprofile2

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.ixvario.model.UserProfile
import app.core.AlertDialog
import app.imageviewer.ImageViewerScreen
import app.main.StringIds
import app.member.PersonalInfoItem
import app.config.ProfileConfig.ProfileField
import app.screens.base.BaseScreen2
import app.util.getStringResource
import nl.fentevex.base.networking.requests.NetworkRequest

class PriviRiaChatProfilePage(
    private val profileState: MutableState<UserProfile?>,
    private val loadProfile: () -> Unit
): BaseScreen2() {

    private var request: NetworkRequest? = null

    private var visible = false

    private val overlay: MutableState<AlertDialog?> = mutableStateOf(null)
    private val fields: MutableState<List<ProfileField>> = mutableStateOf(emptyList())

    /**
     * Created on the first createContent call and reused afterwards, so every call returns the
     * same view bound to this page's states.
     */
    private val view by lazy { PriviRiaChatProfileView(this) }

    override fun createContent() = view

    fun getFields() = fields.value

    override fun getTitle(context: Context): String {
        return getStringResource(context, StringIds.chatProfileTitle)
    }

    /**
     * This reports only what was last stored, and it starts as false.
     */
    override var active: Boolean get() = visible; set(value) { visible = value }

    override fun onPause() {
        super.onPause()
        request?.cancel()
    }

    override fun onRefresh() {
        loadProfile.invoke()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun onProfilePictureClicked() {
        // Without an image URL the click does nothing; if navigator is null, nothing is pushed
        // either.
        val url = getProfile()?.imageUrl ?: return
        navigator?.push(ImageViewerScreen(url))
    }

    fun getOverlay() = overlay.value

    fun getProfile() = profileState.value

    fun setOverlay(overlay: AlertDialog?) {
        this.overlay.value = overlay
    }

    fun setFields(fields: List<ProfileField>) {
        this.fields.value = fields
    }

}
