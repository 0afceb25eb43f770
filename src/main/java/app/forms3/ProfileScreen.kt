/*
 * Builds the signed-in user's profile screen on top of UserProfileScreen with "me", lazily
 * creating one view that every callback writes to. installInsetsListener binds the view's buttons
 * to navigation, logout, editing and account deletion. Account deletion runs as confirm dialog,
 * then deleteAccount, then a UserProfileRequest. Success resets the activity to root, and failure
 * shows a retry dialog that calls deleteAccount again. currentRequest holds the pending deletion
 * so it can be cancelled on retry or destroy, while loadUser replaces the base class's load
 * request with a self UserRequest.
 */
package app.forms3

import android.content.Context
import app.ixvario.IxvarioScreen
import app.compose.extensions.navigateToQuaternaryScreen
import app.compose.extensions.navigateToSecondaryScreen
import app.compose.extensions.navigateToTertiaryScreen
import app.config.ProfileConfig.TopSectionConfig
import app.core.AlertDialog
import app.main.StringIds
import app.member.MemberDetailScreenView
import app.member.UserProfileScreen
import app.util.getStringResource
import app.ixvario.model.Member
import app.ixvario.model.UserProfile
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.UserRequest

open class ProfileScreen : UserProfileScreen("me") {

    /**
     * Created on first access of userView, so createView and every callback binding share the same
     * single view instance.
     */
    private val viewLazy by lazy { lazyCreateView() }

    override val userView: ProfileScreenView
        get() = viewLazy

    override fun createView(): MemberDetailScreenView = userView

    private fun lazyCreateView(): ProfileScreenView = (screenFactory.invoke(context, this))

    private var currentRequest: NetworkRequest? = null

    /**
     * Cancelling the previous request first keeps only one deletion in flight when retries stack
     * up. Constructing UserProfileRequest is enough to send it, because its init calls execute.
     */
    private fun deleteAccount() {
        userView.isLoadingOverlay = true
        currentRequest?.cancel()

        currentRequest = UserProfileRequest(
            onSuccess = { onUserLoadSuccess() },
            onFailure = { onUserLoadFailure() }
        )
    }

    /**
     * If mainActivity is null, the overlay is hidden but no navigation happens.
     */
    private fun onUserLoadSuccess() {
        userView.isLoadingOverlay = false
        mainActivity?.resetToRoot()
    }

    /**
     * Choosing retry in this dialog calls deleteAccount again through showLoadRetry.
     */
    private fun onUserLoadFailure() {
        userView.isLoadingOverlay = false
        userView.alertHandler =
            AlertDialog.retryCancelDialog { showLoadRetry(it) }
    }

    private fun showLoadRetry(@Suppress("UNUSED_PARAMETER") dialog: AlertDialog) {
        deleteAccount()
    }

    private fun openEditGroups(user: UserProfile) {
        parentContainer?.push(IxvarioScreen.factory(user))
    }

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun handleTopSectionOption(option: TopSectionConfig.Option) {
        ProfileTopSectionHandler.getInstance().handleOptionClick(this, option)
    }

    /**
     * The lambda calling loadUser is handed to the form screen, so the profile can be refetched
     * after personal data is edited.
     */
    private fun openEditPersonalData() {
        parentContainer?.push(
            UserFormScreen.getFactory()(getUser()) { loadUser() }
        )
    }

    /**
     * Rebinding after each load makes the group-edit button open the most recently applied profile
     * rather than the one captured earlier.
     */
    override fun applyUser(user: UserProfile) {
        super.applyUser(user)
        userView.onEditPersonalGroupsButtonClicked = {
            openEditGroups(user)
        }
    }

    private fun openNotifications() {
        this.navigateToSecondaryScreen()
    }

    private fun openSearch() {
        this.navigateToTertiaryScreen()
    }

    private fun openManager() {
        this.navigateToQuaternaryScreen()
    }

    private fun confirmLogout() {
        val alert = AlertDialog().apply {
            text = getStringResource(context, StringIds.logoutAlertText)
            title = getStringResource(context, StringIds.logoutAlertTitle)
            setConfirmButton(getStringResource(context, StringIds.logoutConfirm)) { onLogoutConfirmed() }
            setCancelButton(getStringResource(context, StringIds.logoutCancel))
        }
        userView.alertHandler = alert
    }

    /**
     * Logout here only resets the activity to root; no request is sent from this class.
     */
    private fun onLogoutConfirmed() {
        mainActivity?.resetToRoot()
    }

    private fun confirmDeleteAccount() {
        val alert = AlertDialog().apply {
            text = getStringResource(context, StringIds.deleteAccountAlertText)
            title = getStringResource(context, StringIds.deleteAccountAlertTitle)
            setConfirmButton(getStringResource(context, StringIds.deleteAccountConfirm)) { onDeleteAccountConfirmed() }
            setCancelButton(getStringResource(context, StringIds.deleteAccountCancel))
        }
        userView.alertHandler = alert
    }

    private fun onDeleteAccountConfirmed() {
        deleteAccount()
    }

    /**
     * All view callbacks are bound here, and each call replaces the previous lambdas.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        userView.onBackButtonClicked = { navigateBack() }
        // With no parent container the comparison is null == false, which is false, so the back
        // button stays hidden. It shows only when a container exists and is not at its root.
        userView.showBackButton = parentContainer?.isAtRoot() == false
        userView.onSearchActionClicked = { openSearch() }
        userView.onManagerActionClicked = { openManager() }
        userView.onLogoutButtonClicked = { confirmLogout() }
        userView.onDeleteAccountButtonClicked = { confirmDeleteAccount() }
        userView.onTopSectionOptionClicked = { option -> handleTopSectionOption(option) }
        userView.onEditPersonalDataButtonClicked = { openEditPersonalData() }
        userView.onNotificationsActionClicked = { openNotifications() }
        userView.onUserClicked = { member -> openUser(member) }
        // Bound here only if a user is already loaded; otherwise applyUser binds it once
        // loading finishes.
        getUser()?.let { currentUser ->
            userView.onEditPersonalGroupsButtonClicked = { openEditGroups(currentUser) }
        }
    }

    private fun openUser(member: Member) {
        parentContainer?.push(UserProfileScreen(member))
    }

    /**
     * Cancels a pending deletion so its callbacks do not touch the view after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentRequest?.cancel()
    }

    /**
     * Cancelling the old load first stops an earlier response from overwriting a newer refresh.
     * Success goes to applyUser and failure to onErrorReceived.
     */
    override fun loadUser() {
        getLoadRequest()?.cancel()
        userView.isRefreshing = true
        setLoadRequest(userRequestFactory(::applyUser, ::onErrorReceived))
    }

    companion object {
        private val screenFactory: (Context, ProfileScreen) -> ProfileScreenView = { context, screen ->
            ProfileScreenView(context, screen)
        }

        /**
         * isSelf = true makes the load request fetch the signed-in user's own profile instead of a
         * member looked up by id.
         */
        private val userRequestFactory: (
            onSuccess: (UserProfile) -> Unit,
            onFailure: (String, Int?) -> Unit
        ) -> UserRequest = { onSuccess, onFailure ->
            UserRequest(
                isSelf = true,
                onSuccess = onSuccess,
                onFailure = onFailure
            )
        }
    }
}
