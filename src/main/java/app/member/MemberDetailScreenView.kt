/*
 * Shows a member's profile as one pull-to-refresh scrolling column: user header, congratulate
 * button, profile data, chug button, connections, then optional followed-users and footer
 * sections. Outside code drives it by writing the observable properties (user, userSummary,
 * isRefreshing, alertHandler and the button flags) and by assigning the callback lambdas. Each
 * write recomposes the content that init sets up once. Subclasses can change the open flags and
 * override the protected render functions to add or replace sections. The app bar, confetti,
 * loader overlay and alert are layered around the scrolling content.
 */
package app.member

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AlertHandler
import app.core.AppConfig
import app.core.ConfettiPresets
import app.core.Dimens
import app.R
import app.ixvario.model.Member
import app.ixvario.model.UserProfile
import ixvario.screen.IxvarioItem
import ui.theme.AppTheme
import app.ui.compose.alertFromHandler
import app.ui.compose.LoaderOverlay
import app.ui.compose.UserHeaderCard
import app.ui.compose.ZMButton
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBar
import androidx.compose.foundation.layout.windowInsetsPadding
import app.compose.extensions.withDensity
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import nl.dionsegijn.konfetti.compose.KonfettiView
import nl.dionsegijn.konfetti.compose.OnParticleSystemUpdateListener
import nl.dionsegijn.konfetti.core.PartySystem
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.backButton

/**
 * Open so subclasses can override the flags and protected render functions; composeView and
 * setupView come from ComposeHostScreen.
 */
open class MemberDetailScreenView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {
    // --- States ---
    var isRefreshing by mutableStateOf(false)
    /**
     * Null means no alert; a non-null handler is drawn only while its isShowing is true.
     */
    var alertHandler by mutableStateOf<AlertHandler?>(null)
    /**
     * Passed straight to LoaderOverlay, which is drawn after the whole screen content.
     */
    var isLoadingOverlay by mutableStateOf(false)
    
    /**
     * Starts false, and renderCongratulateSection overwrites it from userSummary whenever
     * userSummary changes while the button is visible, so a value written from outside can be
     * replaced by that effect.
     */
    var isCongratulateButtonEnabled by mutableStateOf(false)
    /**
     * Read only by the chug button, so the button can be disabled without being hidden.
     */
    var isChugButtonEnabled by mutableStateOf(true)
    /**
     * Set to true to play confetti; the particle listener in init sets it back to false when no
     * particle systems remain active.
     */
    var showConfetti by mutableStateOf(false)
    
    /**
     * Feeds the header subtitle, follow button, social links, personal info and connections
     * section.
     */
    var user by mutableStateOf<UserProfile?>(null)
    /**
     * Feeds the header image and name, the congratulate button, personal info, and whether the
     * chug button appears at all.
     */
    var userSummary by mutableStateOf<Member?>(null)

    // --- Tweaks / Flags ---
    open val showAfterHeaderSections = false
    /**
     * When true, the chug button is hidden and the connections section is shown even if the user
     * has no ixvarioItems.
     */
    open val isOwnProfile = false
    open val myGroupsSectionEnabled = true
    open val followedUsersSectionEnabled = true

    // --- Callbacks ---
    var onBackButtonClicked: () -> Unit = {}
    /**
     * The refresh spinner follows isRefreshing, so it stays visible until that property is set
     * back to false.
     */
    var onRefreshPulled: () -> Unit = {}
    var onSocialNetworkLinkClicked: (String) -> Unit = {}
    var onIxvarioItemClicked: (IxvarioItem) -> Unit = {}
    var onCongratulateButtonClicked: () -> Unit = {}
    var onChugButtonClicked: () -> Unit = {}
    /**
     * Wired to the header image only when userSummary has a non-null imageUrl.
     */
    var onUserImageClicked: () -> Unit = {}
    /**
     * The follow action button is shown only when user.canFollow is true.
     */
    var onFollowButtonClicked: () -> Unit = {}

    init {
        // Makes the hosted compose view fill its parent in both directions.
        composeView.layoutParams = android.view.ViewGroup.MarginLayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            AppTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    // Starts at 0 x 0 and is updated after the app bar is measured, so the top
                    // spacer has zero height until the first measurement.
                    var appBarSize by remember { mutableStateOf(IntSize(0, 0)) }
                    val scrollState = rememberScrollState()
                    // The app bar shares scrollState with the content column so it can change its
                    // look once the column has scrolled, and reports its measured size into
                    // appBarSize.
                    renderAppBarAndStatusBar(Modifier.onSizeChanged { appBarSize = it }, scrollState)
                    // Status bar height in pixels, converted to dp below for the refresh indicator
                    // offset.
                    val statusBarHeight = WindowInsets.statusBars.getTop(LocalDensity.current)
                    val swipeRefreshState = rememberSwipeRefreshState(isRefreshing)
                    SwipeRefresh(
                        state = swipeRefreshState,
                        onRefresh = { onRefreshPulled() },
                        indicatorPadding = PaddingValues(top = withDensity { statusBarHeight.toDp() } + 40.dp),
                        indicator = { state, trigger ->
                            SwipeRefreshIndicator(state = state, refreshTriggerDistance = trigger)
                        },
                        clipIndicatorToPadding = false
                    ) {
                        // Background is applied before verticalScroll so it covers the viewport;
                        // the navigation-bar padding is inside the scroll, so the last section can
                        // scroll clear of the navigation bar.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(AppTheme.colors.background)
                                .verticalScroll(scrollState)
                                .windowInsetsPadding(WindowInsets.navigationBars)
                        ) {
                            // Keeps the content below the app bar, which is drawn over the top of the screen
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(withDensity { appBarSize.height.toDp() })
                                    .background(AppTheme.colors.primary)
                            )
                            renderUserHeaderSection()
                            renderCongratulateSection()
                            if (showAfterHeaderSections) renderAfterHeaderSections()
                            
                            renderProfileDataSection()
                            renderChugSection()
                            
                            // Not own profile: connections appear only if user has ixvarioItems; a
                            // null user gives isNullOrEmpty true and skips it. Own profile: always
                            // called, and renderConnectionsSection itself skips a null user.
                            if (myGroupsSectionEnabled) {
                                if (!isOwnProfile) {
                                    if (!user?.ixvarioItems.isNullOrEmpty()) renderConnectionsSection()
                                } else renderConnectionsSection()
                            }
                            // Needs both the global following setting and this screen's flag.
                            if (AppConfig.currentUserSettings.followingEnabled && followedUsersSectionEnabled) {
                                renderFollowedUsersSection()
                            }
                            renderFooterSection()
                            Spacer(modifier = Modifier.height(Dimens.verticalSpacing))
                        }
                    }

                    // Placed after the refresh content in the Box so the particles draw over it.
                    if (showConfetti) {
                        KonfettiView(
                            modifier = Modifier.fillMaxSize(),
                            parties = ConfettiPresets.primary() + ConfettiPresets.secondary(),
                            updateListener = object : OnParticleSystemUpdateListener {
                                override fun onParticleSystemEnded(system: PartySystem, activeSystems: Int) {
                                    // Hide the confetti once the last particle system has finished
                                    if (activeSystems == 0) {
                                        showConfetti = false
                                    }
                                }
                            }
                        )
                    }
                }
                
                LoaderOverlay(isLoadingOverlay)
                
                // Drawn only when a handler exists and reports isShowing.
                if (alertHandler?.isShowing == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    @Composable
    private fun renderChugSection() {
        // Shown only for another member's profile with a loaded summary and chug enabled in the
        // settings; toggling any of these animates the button in or out.
        AnimatedVisibility(
            visible = userSummary != null && AppConfig.currentUserSettings.chugEnabled && !isOwnProfile,
            enter = fadeIn() + expandVertically(),
            exit = shrinkVertically() + fadeOut()
        ) {
            ZMButton(
                onClick = { onChugButtonClicked() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Dimens.verticalSpacing)
                    .padding(horizontal = Dimens.horizontalPadding),
                enabled = isChugButtonEnabled
            ) {
                Text(text = stringResource(R.string.chug_button))
            }
        }
    }

    @Composable
    protected open fun renderConnectionsHeader() {
        MemberDetailCardHeaderContent(title = stringResource(R.string.connections_with_title))
    }

    /**
     * Empty hook; subclasses draw followed users here.
     */
    @Composable protected open fun renderFollowedUsersSection() {}

    /**
     * A ColumnScope extension so overrides can use Column-only modifiers.
     */
    @Composable protected open fun ColumnScope.renderFooterSection() {}

    @Composable protected open fun renderPersonalInfoCell(modifier: Modifier, label: String, title: AnnotatedString, onClick: (() -> Unit)?) {
        // Forwards both user objects so the cell can read either of them.
        PersonalInfoCell(modifier, label, title, user, userSummary, onClick)
    }

    @Composable
    protected open fun renderPersonalInfoSection(personalInfoItems: List<PersonalInfoItem>, socialNetworkLinks: List<SocialNetworkLink>) {
        // Social links are dropped here when after-header sections are enabled, so that mode shows
        // only the personal info items.
        PersonalInfoSection(
            personalInfoItems = personalInfoItems,
            socialNetworkLinks = if (showAfterHeaderSections) emptyList() else socialNetworkLinks,
            showDivider = true,
            onSocialNetworkLinkClicked = { url: String -> onSocialNetworkLinkClicked(url) }
        ) { item ->
            renderPersonalInfoCell(
                modifier = Modifier,
                label = item.label,
                title = item.value ?: AnnotatedString(""),
                onClick = null
            )
        }
    }

    @Composable
    protected open fun renderProfileDataSection() {
        // Rebuilt only when userSummary or user changes; items with null or empty values are
        // removed.
        val personalInfoItems = remember(userSummary, user) {
            PersonalInfoItem.Companion.buildFields(context, userSummary, user).filter { !(it.value.isNullOrEmpty()) }
        }
        val socialNetworkLinks = remember(user) {
            // Links with an empty url are removed so no dead link is shown.
            SocialNetworkLink.buildLinks(user).filter { it.url.isNotEmpty() }
        }
        // The header and section are skipped together when neither list has entries.
        if (personalInfoItems.isNotEmpty() || socialNetworkLinks.isNotEmpty()) {
            renderProfileDataSectionHeader()
            renderPersonalInfoSection(personalInfoItems, socialNetworkLinks)
        }
    }

    @Composable
    protected open fun renderProfileDataSectionHeader() {
        MemberDetailCardHeaderContent(
            modifier = Modifier.background(AppTheme.colors.primary),
            title = stringResource(R.string.profile_data_title),
            textColor = AppTheme.colors.textPrimary,
            iconColor = AppTheme.colors.text
        )
    }

    @Composable
    protected open fun renderUserHeaderSection() {
        val image = userSummary?.imageUrl
        // Missing summary or user data falls back to empty text rather than hiding the card.
        val displayName = userSummary?.displayName ?: ""
        val subtitle = user?.subtitle ?: ""
        UserHeaderCard(
            imageUrl = image,
            name = displayName,
            subtitle = subtitle,
            onImageClick = if (userSummary?.imageUrl != null) { { onUserImageClicked() } } else null,
            showActionButton = user?.canFollow ?: false,
            actionButtonSelected = user?.isFollowing ?: false,
            onActionClick = { onFollowButtonClicked() }
        )
    }

    @Composable
    fun renderCongratulateSection() {
        // The button needs the global congratulating setting and a summary that asks for the
        // button to be visible.
        if (AppConfig.currentUserSettings.congratulatingEnabled) {
            if (userSummary?.isCongratulateButtonVisible == true) {
                // Reruns only when userSummary changes and copies its enabled flag into the
                // observable state that the button reads.
                LaunchedEffect(userSummary) {
                    isCongratulateButtonEnabled = userSummary?.isCongratulateButtonEnabled == true
                }
                Box(modifier = Modifier.background(AppTheme.colors.primary).padding(horizontal = Dimens.horizontalPadding)) {
                    ZMButton(
                        onClick = { onCongratulateButtonClicked() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isCongratulateButtonEnabled,
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = AppTheme.colors.secondary,
                            contentColor = AppTheme.colors.onSecondary
                        )
                    ) {
                        Text(text = stringResource(R.string.congratulate_button))
                    }
                }
            }
        }
    }

    @Composable
    protected open fun renderConnectionsSection() {
        // Local copy so the null check smart-casts; the delegated property itself cannot be
        // smart-cast.
        val user = user
        if (user != null) {
            Spacer(modifier = Modifier.height(Dimens.verticalSpacing))
            renderConnectionsHeader()
            // Clicks on an item are forwarded unchanged to onIxvarioItemClicked.
            MemberDetailGroupsSection(
                user = user,
                onItemClick = { item: IxvarioItem -> onIxvarioItemClicked(item) }
            )
            Spacer(modifier = Modifier.height(Dimens.verticalSpacing))
        }
    }

    @Composable
    protected open fun renderAfterHeaderSections() {}

    @Composable
    protected open fun renderAppBarAndStatusBar(modifier: Modifier, scrollState: ScrollState) {
        // Transparent while the column is at the top, primary as soon as it has scrolled by one
        // pixel or more.
        val statusBarColor = when { scrollState.value > 0 -> AppTheme.colors.primary; else -> Color.Transparent }
        val elevated = scrollState.value > 0
        val isLight = !AppTheme.colors.isDark
        // statusBarIcons gets true for a light theme; the status bar is marked visible only once
        // the content has scrolled.
        topAppBarAndStatusBar(
            modifier = modifier,
            navigationIcon = { backButton(onClick = { onBackButtonClicked() }) },
            backgroundColor = statusBarColor,
            statusBarIcons = isLight,
            statusBarVisible = elevated
        )
    }
}
