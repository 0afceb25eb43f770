/*
 * Renders a Freshman's profile as a Compose screen: a header card, an introduction card and a
 * profile data card under a scroll-aware app bar, with pull-to-refresh, a loading overlay and an
 * alert dialog. The host sets the callback properties and assigns the observable state fields; the
 * UI tree is set once in init, and state changes recompose only the parts that read the changed
 * fields. normezoUser is turned into remembered lists of PersonalInfoCellItem, and
 * personalInfoSection draws each list as one card of cells. Tapping the phone cell sets
 * isPhoneBottomSheetActive, which makes that card compose a contact options sheet until it is
 * dismissed. Subclasses can fill footerSection and overlay and can replace handleAlert.
 */
package nl.fentevex.base.screens.normezo.user

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.ui.compose.NavigationBackButton
import app.ui.compose.ListSectionHeader
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.showContactOptionsSheet
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.UserHeaderCard
import app.ui.compose.ZMAlert
import app.ui.compose.alertFromHandler
import app.util.getStringResource
import app.events.Freshman
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme
import app.core.AlertDialog
import app.core.AppDimens
import app.compose.extensions.paddingBottomInsetsComparedToWindow
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.openUriSafely
import app.compose.extensions.linkifyEmail
import app.compose.extensions.clickableRipple
import app.compose.extensions.withDensity
import app.ui.compose.BackButton
import app.compose.extensions.coloredShadow

/**
 * Builds the full Compose content during construction. Layout and theming come from
 * ComposeHostScreen, and subclasses add to the screen only through the open composables at the end
 * of the class.
 */
open class NormezoUserScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Each callback defaults to a no-op, so the screen can be shown before the host wires any of
     * them.
     */
    var onRefresh: () -> Unit = {}
    var onUserImageClicked: () -> Unit = {}
    /**
     * Null hides the edit icon in the introduction header. A non-null value both shows the icon
     * and is invoked when the icon is tapped.
     */
    var onEditIntroductionClicked: (() -> Unit)? = null
    var onApproveButtonClicked: () -> Unit = {}
    var onRejectButtonClicked: () -> Unit = {}
    var onAlertButtonClicked: () -> Unit = {}
    var onBackButtonClicked: () -> Unit = {}

    /**
     * Backed by Compose state, so assigning a new user from outside rebuilds the remembered cell
     * lists keyed on it and redraws the header.
     */
    var normezoUser: Freshman? by mutableStateOf(null)
    /**
     * Passed to rememberSwipeRefreshState on every recomposition, so the spinner follows this
     * flag. Nothing in this class sets it back to false after onRefresh, so the host has to clear
     * it.
     */
    var isRefreshing: Boolean by mutableStateOf(false)
    /**
     * Drives AnimatedLoaderOverlay, which is composed after the main Box and so is drawn above the
     * whole screen.
     */
    var isLoadingOverlay: Boolean by mutableStateOf(false)
    /**
     * Rendered by handleAlert only while its isVisible is true, so hiding the dialog does not
     * require nulling the field.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)
    /**
     * Set by the phone cell's onClick and cleared by the sheet's dismiss callback.
     */
    var isPhoneBottomSheetActive: Boolean by mutableStateOf(false)

    /**
     * Handed to paddingBottomInsetsComparedToWindow in init; subclasses read it through
     * navigationBarsBottomPadding.
     */
    protected val navigationBarsBottomPaddingState = mutableStateOf(0.dp)

    protected val navigationBarsBottomPadding: Dp
        get() = navigationBarsBottomPaddingState.value

    /**
     * One labelled row in a card. A null or blank value is shown as "-" and cannot be tapped, a
     * non-null onClick takes precedence over any URL annotation in the value, and isBodyText
     * switches the value to body typography.
     */
    data class PersonalInfoCellItem(
        val label: String,
        val value: AnnotatedString?,
        val isBodyText: Boolean = false,
        val onClick: (() -> Unit)? = null
    )

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Set up the view
        setupView(composeView)

        // Set content
        composeView.setContent {
            provideTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .paddingBottomInsetsComparedToWindow(WindowInsets.navigationBars, navigationBarsBottomPaddingState)
                ) {
                    // Starts at zero, so on the first frame the top spacer and the refresh
                    // indicator offset are both 0dp. They correct themselves once the app bar
                    // reports its measured size.
                    var appBarSize by remember { mutableStateOf(IntSize(0, 0)) }
                    val scrollState = rememberScrollState()
                    appBarAndStatusBar(
                        modifier = Modifier.onSizeChanged { appBarSize = it },
                        scrollState = scrollState
                    )
                    val swipeRefreshState = rememberSwipeRefreshState(isRefreshing)
                    // The refresh indicator starts below the app bar
                    val indicatorPadding = PaddingValues(top = withDensity { appBarSize.height.toDp() })
                    // With clipping off, the indicator can still be drawn while it sits inside the
                    // top padding reserved for the app bar.
                    SwipeRefresh(
                        state = swipeRefreshState,
                        onRefresh = { onRefresh() },
                        indicatorPadding = indicatorPadding,
                        indicator = { state, trigger ->
                            SwipeRefreshIndicator(state = state, refreshTriggerDistance = trigger)
                        },
                        clipIndicatorToPadding = false
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(AppTheme.colors.background)
                        ) {
                            // The weight gives this column all the height that the footer leaves,
                            // so only the middle content scrolls and footerSection stays pinned to
                            // the bottom.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .verticalScroll(scrollState)
                            ) {
                                // Reserves the space covered by the app bar
                                Spacer(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(withDensity { appBarSize.height.toDp() })
                                        .background(AppTheme.colors.surface)
                                )
                                userHeaderSection()
                                introductionSection()
                                profileDataSection()
                                Spacer(modifier = Modifier.height(AppDimens.verticalPadding))
                            }
                            footerSection()
                        }
                    }
                    // Composed last inside the Box, so whatever a subclass draws here sits above
                    // the scrolling content.
                    overlay()
                }
                // Placed outside the inset-padded Box but inside provideTheme, so the loader and
                // the alert are not shifted by the navigation bar padding.
                AnimatedLoaderOverlay(isLoadingOverlay)
                handleAlert()
            }
        }
    }

    @Composable
    private fun personalInfoCell(modifier: Modifier, item: PersonalInfoCellItem) {
        Column(
            modifier = modifier
                .padding(
                    horizontal = AppDimens.horizontalPadding,
                    vertical = AppDimens.verticalPadding
                )
        ) {
            Text(
                text = item.label,
                color = AppTheme.colors.text,
                style = AppTheme.typography.label
            )
            Spacer(modifier = Modifier.height(5.dp))
            val uriHandler = LocalUriHandler.current
            // Example: a value of null or "   " is shown as "-", while "21" is shown unchanged.
            val value = item.value?.takeIf { it.isNotBlank() } ?: buildAnnotatedString { append("-") }
            val style = if (item.isBodyText) AppTheme.typography.body else AppTheme.typography.value
            ClickableText(
                text = value,
                style = style,
                onClick = { offset ->
                    if (item.value != null && item.value.isNotBlank()) {
                        // The phone cell reaches this branch, so it opens the sheet wherever the
                        // number is tapped.
                        if (item.onClick != null) {
                            item.onClick.invoke()
                        } else {
                            // Opens the link annotated at the tapped position
                            item.value.getStringAnnotations("URL", offset, offset)
                                .firstOrNull()
                                ?.let { uriHandler.openUriSafely(it.item) }
                        }
                    }
                }
            )
        }
    }

    @Composable
    private fun personalInfoSection(items: List<PersonalInfoCellItem>) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppDimens.horizontalPadding)
                .fillMaxWidth()
                .coloredShadow(
                    alpha = 0.07f,
                    borderRadius = 5.dp,
                    offsetY = 4.dp,
                    blurRadius = 10.dp
                )
                .background(Color.White, RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(5.dp))
                .animateContentSize(),
            verticalArrangement = Arrangement.Center
        ) {
            // Dividers go only between cells, so a list of n items draws n-1 dividers and a single
            // cell draws none.
            items.forEachIndexed { index, item ->
                if (index != 0) {
                    Divider(
                        modifier = Modifier.padding(horizontal = AppDimens.horizontalPadding),
                        color = AppTheme.colors.divider,
                    )
                }
                personalInfoCell(modifier = Modifier, item = item)
            }
            // The dialog is composed only by the section holding a cell with its own onClick,
            // while this flag is set. Dismissing it clears the flag.
            if (isPhoneBottomSheetActive && items.any { it.onClick != null }) {
                showContactOptionsSheet(
                    onDismissRequest = {
                        isPhoneBottomSheetActive = false
                    },
                    name = normezoUser?.displayName ?: "",
                    number = normezoUser?.phone ?: ""
                )
            }
        }
    }

    @Composable
    private fun profileDataSection() {
        val linkColor = AppTheme.colors.link
        val context = LocalContext.current
        // This list is rebuilt only when normezoUser changes by equals. linkColor and the
        // context labels are read at that moment, not on every recomposition.
        val section = remember(normezoUser) {
            // Read once into a local so every item in the list is built from the same user
            // snapshot.
            val currentUser = normezoUser
            return@remember listOf(
                PersonalInfoCellItem(
                    label = context.getStringResource(StringIds.age),
                    value = currentUser?.age?.toString()?.let { AnnotatedString(it) }
                ),
                PersonalInfoCellItem(
                    label = context.getStringResource(StringIds.study),
                    value = currentUser?.study?.let { AnnotatedString(it) }
                ),
                PersonalInfoCellItem(
                    label = context.getStringResource(StringIds.email),
                    value = currentUser?.email?.takeIf { it.isNotEmpty() }?.let { it.linkifyEmail() }
                ),
                PersonalInfoCellItem(
                    label = context.getStringResource(StringIds.phone),
                    value = currentUser?.phone?.takeIf { it.isNotEmpty() }?.let { phoneNumber ->
                        buildAnnotatedString {
                            // Styles the whole number as a link but adds no URL annotation, so
                            // taps are handled only by the onClick below.
                            append(phoneNumber)
                            addStyle(
                                SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
                                0,
                                length
                            )
                        }
                    },
                    onClick = {
                        isPhoneBottomSheetActive = true
                    }
                )
            ).filter {
                // Drops a cell whose value is null or empty. For a user with no phone, the phone
                // cell and its sheet trigger disappear, and an empty study string is removed the
                // same way. A blank value such as " " passes this filter and is shown as "-". If
                // all four cells are removed, section is empty and the header is skipped as well.
                !it.value.isNullOrEmpty()
            }
        }
        if (section.isNotEmpty()) {
            ListSectionHeader(
                title = stringResource(StringIds.profileData),
                padding = AppDimens.sectionSpacing
            )
            personalInfoSection(
                items = section
            )
        }
    }

    @Composable
    private fun userHeaderSection() {
        // With no user loaded, the card still renders with a null image URL and empty name and
        // subtitle.
        UserHeaderCard(
            imageUrl = normezoUser?.imageUrl,
            name = normezoUser?.displayName ?: "",
            subtitle = normezoUser?.subtitle ?: "",
            onImageClick = {
                onUserImageClicked()
            }
        )
    }

    @Composable
    private fun appBarAndStatusBar(modifier: Modifier, scrollState: ScrollState) {
        // At the top of the scroll, the bar is transparent and the status bar is hidden. A single
        // pixel of scroll switches to the surface color and shows the status bar.
        val backgroundColor = if (scrollState.value > 0) AppTheme.colors.surface else Color.Transparent
        val isScrolled = scrollState.value > 0
        // Status bar icon styling follows whether the theme is light.
        val isLight = !AppTheme.colors.isDark
        topAppBarAndStatusBar(
            modifier = modifier,
            navigationIcon = {
                BackButton(onClick = {
                    onBackButtonClicked()
                })
            },
            backgroundColor = backgroundColor,
            statusBarIcons = isLight,
            statusBarVisible = isScrolled
        )
    }

    @Composable
    private fun introductionSection() {
        val context = LocalContext.current
        // The header content, including the edit icon, inherits the icon color unless it sets its
        // own.
        CompositionLocalProvider(LocalContentColor provides AppTheme.colors.icon) {
            ListSectionHeader(
                modifier = Modifier.background(AppTheme.colors.surface),
                title = stringResource(StringIds.introductionHeader),
                content = {
                    if (onEditIntroductionClicked != null) {
                        Image(
                            painter = painterResource(Icons.edit),
                            contentDescription = null,
                            modifier = Modifier
                                .semantics { role = Role.Button }
                                .size(24.dp)
                                .clickableRipple(bounded = false, radius = 24.dp) {
                                    onEditIntroductionClicked?.invoke()
                                },
                            colorFilter = ColorFilter.tint(AppTheme.colors.icon)
                        )
                    }
                }
            )
        }
        Box(modifier = Modifier.fillMaxWidth()) {
            // Holds half of the card's measured height in pixels; for example, a 240px card gives
            // a 120px band. The card therefore straddles the surface-colored band and the
            // background below it.
            var halfSectionHeight by remember { mutableIntStateOf(0) }
            // Colored band behind the upper half of the section
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(withDensity { halfSectionHeight.toDp() })
                    .background(AppTheme.colors.surface)
            )
            // Composed after the band, so the card is drawn on top of the band rather than under
            // it.
            Box(
                modifier = Modifier.onSizeChanged { halfSectionHeight = it.height / 2 }
            ) {
                // Unlike the profile data cells, this list is never filtered. A missing
                // introduction becomes an empty string and is shown as "-", so the card appears
                // even with no user loaded.
                val itemList = remember(normezoUser) {
                    listOf(
                        PersonalInfoCellItem(
                            label = context.getStringResource(StringIds.introduction),
                            value = AnnotatedString(normezoUser?.introduction ?: ""),
                            isBodyText = true
                        )
                    )
                }
                personalInfoSection(
                    items = itemList
                )
            }
        }
    }

    // Shown below the scrolling content; empty unless a subclass fills it
    @Composable
    protected open fun footerSection() {
    }

    @Composable
    protected open fun handleAlert() {
        alertHandler?.takeIf {
            it.isVisible
        }?.let {
            alertFromHandler(
                dialog = it
            )
        }
    }

    // Drawn on top of the screen content; empty unless a subclass fills it
    @Composable
    protected open fun BoxScope.overlay() {
    }
}
