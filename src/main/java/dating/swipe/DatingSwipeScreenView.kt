/*
 * Hosts a Compose screen for swiping dating profiles inside a view-based host screen. The owner
 * writes the observable state properties and assigns the callback lambdas, and the composition set
 * up in init redraws from them. A top bar sits above a Crossfade that picks one body (paused, all
 * seen, daily limit, ad or profile) from those flags in a fixed priority, with the loader overlay
 * and an optional alert declared after it. User actions never change state here: they only invoke
 * the on... callbacks, so the owner must update flags such as isLoadingLike itself.
 */
package dating.swipe

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.ui.compose.alertFromHandler
import app.ui.compose.LoaderOverlay
import app.ui.compose.ZMButton
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationMoreMenuButton
import app.core.AlertDialog
import core.AppConfig
import app.core.AppDimens
import dating.DatingProfile
import dating.DatingProfileCoreView
import app.compose.extensions.applyDefaults
import app.compose.extensions.drawColoredShadow
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.StringIds
import theme.AppStyle
import ui.theme.AppTheme
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.backButton

/**
 * Every var backed by mutableStateOf triggers recomposition when assigned, so the owner drives the
 * screen purely by setting these properties.
 */
class DatingSwipeScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Drives LoaderOverlay, which is declared after the main column so it draws over the top bar
     * and the body.
     */
    var isLoadingInOverlay by mutableStateOf(false)
    /**
     * An alert is composed only while this is non-null and its isVisible flag is true; assigning
     * null removes it on the next recomposition.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)

    // Content that decides which State is displayed
    var ad by mutableStateOf<DatingAd?>(null)
    /**
     * Besides selecting the PROFILE state, a non-null profile with no ad also enables the report
     * entry in the top bar menu.
     */
    var datingProfile by mutableStateOf<DatingProfile?>(null)
    /**
     * This flag and hasReachedDailyLimit outrank both ad and datingProfile, so a loaded profile
     * stays hidden while either is true.
     */
    var hasSeenAllProfiles by mutableStateOf(false)
    var hasReachedDailyLimit by mutableStateOf(false)

    /**
     * Each flag disables only its own swipe button and swaps its icon for a spinner; the owner
     * sets and clears them.
     */
    var isLoadingLike by mutableStateOf(false)
    var isLoadingDislike by mutableStateOf(false)
    /**
     * Highest priority of all states: while true, nothing but the paused message is shown.
     */
    var isPaused by mutableStateOf(false)

    // Scroll state of the shown ad or profile
    var scrollState = ScrollState(0)
    /**
     * Used both as the button's width and height and inside the profile content's bottom padding,
     * so changing it keeps the two in step.
     */
    val swipeButtonSize = 80.dp

    /**
     * All callbacks default to no-ops, so taps do nothing until the owner assigns them.
     */
    var onBackButtonClicked: () -> Unit = { }
    var onRefreshProfilesButtonClicked: () -> Unit = { }
    var onLeaveDatingButtonClicked: () -> Unit = { }
    /**
     * Receives whatever string DatingProfileCoreView passes to its image click callback.
     */
    var onProfileImageClicked: (String) -> Unit = { }

    /**
     * Called with true from the like button and false from the dislike button.
     */
    var onSwipe: (Boolean) -> Unit = { }
    /**
     * Receives the ad's url, not its imageUrl.
     */
    var onOpenAd: (String) -> Unit = { }
    var onSkipAd: () -> Unit = { }
    var onGoToDatingSettingsButtonClicked: () -> Unit = { }
    var onReportMatchClicked: () -> Unit = { }

    /**
     * setupView runs before setContent, so the composition is installed on an already prepared
     * composeView.
     */
    init {
        // Makes the compose view fill its parent in both directions.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            AppTheme {
                Column {
                    ZMTopAppBarAndStatusBar(
                        title = {
                            Text(stringResource(StringIds.DATING_TITLE))
                        },
                        navigationIcon = {
                            backButton(onClick = { onBackButtonClicked() })
                        },
                        actions = {
                            if (datingProfile != null && ad == null && AppConfig.currentUserSettings.datingConfig.isReportingWhileSwipingEnabled) {
                                // datingProfile is a mutable property, so Kotlin cannot smart cast
                                // it after the null check; the safe call and empty fallback cover
                                // a null subtitle.
                                val name = datingProfile?.subtitle ?: ""
                                // The menu holds a single report entry whose label includes the
                                // name.
                                NavigationMoreMenuButton(
                                    items = listOf(stringResource(StringIds.REPORT_MATCH, name) to { onReportMatchClicked() })
                                )
                            }
                        },
                    )
                    // The when yields the first matching state; for example with isPaused false,
                    // hasSeenAllProfiles false, hasReachedDailyLimit true and a non-null ad, the
                    // daily limit view is shown and the ad is not. With every flag false and both
                    // ad and profile null it yields null and the body is empty.
                    Crossfade(
                        targetState = when {
                            // Order matters: the first matching state is shown
                            isPaused -> State.DATING_PAUSED
                            hasSeenAllProfiles -> State.HAS_SEEN_ALL_PROFILES
                            hasReachedDailyLimit -> State.HAS_REACHED_DAILY_LIMIT
                            ad != null -> State.AD
                            datingProfile != null -> State.PROFILE
                            else -> null
                        }
                    ) { state ->
                        when (state) {
                            State.DATING_PAUSED -> DatingPausedView()
                            State.HAS_SEEN_ALL_PROFILES -> AllProfilesSeenView()
                            State.HAS_REACHED_DAILY_LIMIT -> ReachedDailyLimitView()
                            State.AD -> AdView()
                            State.PROFILE -> ProfileView()
                            else -> {}
                        }
                    }
                }

                LoaderOverlay(isLoadingInOverlay)

                alertHandler?.let {
                    // A handler whose isVisible flag is false shows nothing.
                    if (it.isVisible) alertFromHandler(it)
                }
            }
        }
    }

    /**
     * Centered message at 70% opacity with a full-width button that invokes
     * onGoToDatingSettingsButtonClicked.
     */
    @Composable
    private fun DatingPausedView(modifier: Modifier = Modifier) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(modifier = Modifier.padding(50.dp), verticalArrangement = Arrangement.spacedBy(30.dp)) {
                Text(
                    stringResource(StringIds.DATING_SETTINGS_PAUSED),
                    modifier = Modifier.alpha(0.7f),
                    textAlign = TextAlign.Center,
                    style = AppStyle.typography.body
                )
                ZMButton(onClick = { onGoToDatingSettingsButtonClicked() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(StringIds.DATING_SETTINGS_GO_TO_SETTINGS))
                }
            }
        }
    }

    /**
     * Same layout as the paused view; its button invokes onRefreshProfilesButtonClicked.
     */
    @Composable
    private fun AllProfilesSeenView(modifier: Modifier = Modifier) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(modifier = Modifier.padding(50.dp), verticalArrangement = Arrangement.spacedBy(30.dp)) {
                Text(
                    stringResource(StringIds.DATING_SEEN_ALL_PROFILES),
                    modifier = Modifier.alpha(0.7f),
                    textAlign = TextAlign.Center,
                    style = AppStyle.typography.body
                )
                ZMButton(onClick = { onRefreshProfilesButtonClicked() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(StringIds.DATING_SEEN_ALL_PROFILES_CHANGE_SETTINGS))
                }
            }
        }
    }

    @Composable
    private fun ReachedDailyLimitView(modifier: Modifier = Modifier) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // An empty configured text falls back to the string resource, so only a non-empty
            // configured value replaces the default.
            Column(modifier = Modifier.padding(50.dp), verticalArrangement = Arrangement.spacedBy(30.dp)) {
                // A configured message takes precedence over the default text
                val text = AppConfig.currentUserSettings.datingConfig.maxNumberOfSuggestionsText.takeIf { it.isNotEmpty() }
                    ?: stringResource(StringIds.DATING_REACHED_DAILY_LIMIT)
                Text(
                    text,
                    modifier = Modifier.alpha(0.7f),
                    textAlign = TextAlign.Center,
                    style = AppStyle.typography.body
                )
                // Leaving is the only action offered in this state.
                ZMButton(onClick = { onLeaveDatingButtonClicked() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(StringIds.DATING_LEAVE))
                }
            }
        }
    }

    @Composable
    private fun ProfileView(modifier: Modifier = Modifier) {
        // Reassigns the shared property during composition, so it refers to the state remembered
        // by whichever of ProfileView or AdView composed last.
        scrollState = rememberScrollState()
        // Local copy lets the null check smart cast and keeps one value for the rest of this
        // composition.
        val datingProfile = datingProfile
        if (datingProfile != null) {
            Box {
                Column(
                    modifier = modifier
                        .fillMaxSize()
                        .background(AppStyle.colors.background)
                        .verticalScroll(scrollState)
                ) {
                    // Bottom padding equals the height of the overlaid button row: button plus
                    // vertical padding above and below. If verticalPadding were 16.dp this gives
                    // 80 + 2 * 16 = 112.dp, so the last content can scroll clear of the buttons.
                    DatingProfileCoreView(
                        Modifier.padding(bottom = swipeButtonSize + 2 * AppDimens.verticalPadding),
                        datingProfile,
                        { onProfileImageClicked(it) }
                    )
                }
                // Aligned to the bottom of the Box, so the row floats over the scrolling content
                // instead of scrolling with it.
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(vertical = AppDimens.verticalPadding),
                    horizontalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    SwipeButton(
                        isLoading = isLoadingDislike,
                        contentColor = Color(0xFF333333),
                        backgroundColor = Color(0xFFE8E8E8),
                        onClick = { onSwipe(false) },
                        icon = { Icon(Icons.Filled.Close, contentDescription = null) })
                    SwipeButton(
                        isLoading = isLoadingLike,
                        contentColor = AppStyle.colors.onPrimary,
                        backgroundColor = AppStyle.colors.primary,
                        onClick = { onSwipe(true) },
                        icon = { Icon(Icons.Filled.Favorite, contentDescription = null) })
                }
            }
        }
    }

    /**
     * Circular surface of swipeButtonSize with a faint circular shadow; while isLoading it is
     * disabled and shows a small spinner instead of the icon.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun SwipeButton(
        modifier: Modifier = Modifier,
        isLoading: Boolean,
        contentColor: Color,
        backgroundColor: Color,
        onClick: () -> Unit,
        icon: @Composable () -> Unit
    ) {
        // Remembered so the same interaction source persists across recompositions of this button.
        val interactionSource = remember { MutableInteractionSource() }
        Surface(
            onClick = onClick,
            modifier = modifier
                .semantics { role = Role.Button }
                .drawColoredShadow(alpha = 0.05f, shadowRadius = 4.dp) { canvas, paint ->
                    // Circular shadow matching the button shape
                    val radius = size.height / 2
                    // Centre at (radius, radius) with radius half the height fits a circle only
                    // because the button is square; an 80.dp button gives a 40.dp radius.
                    canvas.drawCircle(Offset(radius, radius), radius, paint)
                },
            enabled = !isLoading,
            shape = CircleShape,
            color = backgroundColor,
            contentColor = contentColor,
            interactionSource = interactionSource
        ) {
            Box(Modifier.size(swipeButtonSize, swipeButtonSize), contentAlignment = Alignment.Center) {
                // LocalContentColor here is the contentColor passed to Surface, so the spinner
                // matches the icon colour.
                if (isLoading) CircularProgressIndicator(
                    Modifier.size(20.dp),
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp
                )
                else icon()
            }
        }
    }

    /**
     * Scrollable ad image filling the space above two full-width buttons, open and skip.
     */
    @Composable
    private fun AdView(modifier: Modifier = Modifier) {
        scrollState = rememberScrollState()
        // Returns early with no content when ad is null; the scroll state above is remembered
        // first either way.
        val ad = ad ?: return
        // Starts false and is set only by ImageLoadListener on success, so only a successful load
        // hides the spinner.
        val imageLoaded = remember { mutableStateOf(false) }
        Column(modifier = modifier) {
            // weight(1f) gives the image area all height left after the button column, keeping the
            // buttons at the bottom while the image scrolls.
            Box(
                modifier = Modifier.weight(1f).verticalScroll(scrollState),
                contentAlignment = Alignment.TopCenter
            ) {
                // aspectRatio derives height from width, e.g. a 360.dp wide screen with ratio 1.5
                // gives 240.dp; Compose requires the ratio to be positive. FillBounds stretches
                // the image to exactly that box.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(ad.imageUrl)
                        .listener(ImageLoadListener(imageLoaded))
                        .applyDefaults(AppTheme.images.placeholderRes)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().aspectRatio(ad.aspectRatio),
                    contentScale = ContentScale.FillBounds
                )
                // Drawn in the same Box, so the spinner sits at the top centre over the image
                // until it loads.
                if (!imageLoaded.value) CircularProgressIndicator(color = AppTheme.colors.progress)
            }
            Column(
                modifier = Modifier.padding(
                    horizontal = AppDimens.horizontalPadding,
                    vertical = AppDimens.verticalPadding
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                ZMButton(onClick = { onOpenAd(ad.url) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(StringIds.DATING_OPEN_AD))
                }
                // Outlined style with a primary-coloured border and text on a gray background, set
                // apart from the open button.
                ZMButton(
                    onClick = { onSkipAd() },
                    modifier = Modifier.fillMaxWidth(),
                    border = BorderStroke(1.dp, AppStyle.colors.primary),
                    colors = ButtonDefaults.outlinedButtonColors(
                        backgroundColor = Color.Gray,
                        contentColor = AppStyle.colors.primary
                    )
                ) {
                    Text(stringResource(StringIds.SKIP_AD))
                }
            }
        }
    }

    /**
     * Declaration order does not set priority; the when in the Crossfade decides which state wins.
     */
    enum class State {
        PROFILE,
        AD,
        DATING_PAUSED,
        HAS_SEEN_ALL_PROFILES,
        HAS_REACHED_DAILY_LIMIT,
    }
}
