/*
 * Shows one match's dating profile and lets the user delete or report it, driving a
 * DrasaLixDetailScreenView through callbacks. The screen starts hidden, wires the view's callbacks
 * when its insets listener is installed, and then loads the profile. Loading and deleting share
 * one request slot, so starting either one cancels the one in flight, and destroying the screen
 * cancels whichever is pending. A successful delete posts DrasaLixUpdatedEvent and pops the
 * screen; a failed load or delete offers a retry dialog that runs the same step again.
 */
package app.dating.matchdetail

import app.R
import app.core.AlertDialog
import app.core.EventBus2
import app.imageviewer.ImageViewerScreen
import app.main.StringIds
import app.match.DrasaLix
import app.member.UserProfileScreen
import app.ui.compose.ZMButtonDefaults
import app.util.getStringResource
import app.util.jsonObjectOf
import dating.DatingProfile
import dating.report.DatingReportScreen
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.JsonRequest3
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * One match: the other's dating profile (GET dating/profiles/{profileId}) with their images, a
 * button to their member profile, and delete (DELETE dating/matches/{matchId}) and report in the
 * top bar menu.
 */
class DrasaLixDetailScreen(private val match: DrasaLix) : DeferredActionScreen() {

    /**
     * Built once on first use; createView and every callback touch this same instance.
     */
    override val view by lazy { DrasaLixDetailScreenView(context, this) }

    private var request: NetworkRequest? = null

    init {
        visibility = Visibility.GONE
    }

    override fun createView() = view

    override fun installInsetsListener() {
        super.installInsetsListener()
        // All callbacks are assigned before the first load, so a tap is handled as soon as the
        // view can be used.
        view.onBackButtonClicked = { parentContainer?.pop() }
        view.onRefreshProfile = { loadProfile() }
        view.onGoToUserProfile = { parentContainer?.push(UserProfileScreen(match.userId)) }
        // Before the profile has loaded, the viewer gets only the tapped url; after loading, it
        // gets all of the profile's images, opened at the tapped one.
        view.onDatingProfileImageClicked = { url ->
            parentContainer?.push(ImageViewerScreen(view.datingProfile?.allImageUrls ?: listOf(url), url))
        }
        view.onDeleteMatchClicked = { confirmDelete() }
        view.onReportMatchClicked = { parentContainer?.push(DatingReportScreen(match)) }
        loadProfile()
    }

    override fun onPause() {
        super.onPause()
        // Clears any alert when the screen pauses, so a retry dialog is not left pending on a
        // screen that is no longer in front.
        view.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    private fun loadProfile() {
        // Cancels the previous request so that only the latest response writes into the view.
        request?.cancel()
        view.isRefreshing = true
        request = ItemListRequest(
            url = "dating/profiles/${match.profileId}",
            parser = DatingProfile.Companion::parse,
            onSuccess = { profile ->
                view.isRefreshing = false
                view.datingProfile = profile
            },
            onError = { _, _ ->
                view.isRefreshing = false
                view.alertHandler = AlertDialog.retryCancelDialog { loadProfile() }
            }
        )
    }

    private fun confirmDelete() {
        // Deletion runs only after the user confirms; the confirm button uses the destructive
        // colours.
        view.alertHandler = AlertDialog.confirmationDialog(
            title = getStringResource(context, R.string.dating_delete_match_title),
            text = getStringResource(context, R.string.dating_delete_match_message),
            confirmButtonText = getStringResource(context, StringIds.deleteMatch),
            confirmButtonColors = { ZMButtonDefaults.destructiveButtonColors() },
            onConfirmClicked = { deleteMatch() }
        )
    }

    private fun deleteMatch() {
        request?.cancel()
        view.isLoadingInOverlay = true
        // Sends DELETE with an empty JSON object as its body. It replaces any profile load that is
        // still in flight.
        request = JsonRequest3(
            path = "dating/matches/${match.matchId}",
            method = { delete(it) },
            body = jsonObjectOf(),
            onSuccess = {
                view.isLoadingInOverlay = false
                EventBus2.post(DrasaLixUpdatedEvent())
                parentContainer?.pop()
            },
            failure = { _, _ ->
                view.isLoadingInOverlay = false
                view.alertHandler = AlertDialog.retryCancelDialog { deleteMatch() }
            }
        )
    }
}
