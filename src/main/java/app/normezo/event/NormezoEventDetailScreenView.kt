package app.normezo.event

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import kotlin.math.min
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.titleHeader
import nl.fentevex.base.screens.textpage.titleRow
import nl.fentevex.base.screens.textpage.swipeRefreshLayout
import app.ui.compose.NavigationBackButton
import app.ui.compose.EmptyText
import app.events.views.RegistrationRequestListItemCell
import app.ui.compose.ZMLazyListShouldLoadMore
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ImageTextSubtitleCell
import app.ui.compose.ListSectionHeader
import app.ui.compose.KeyedListAdapter.Keyed as KeyedItem
import app.ui.compose.TextWithUrlDetection
import app.ui.compose.ZMButton
import app.ui.compose.ZMTag
import components.alertFromHandler
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.compose.extensions.footerButton
import extensions.conditional
import extensions.withDensity
import app.events.NormezoEvent
import app.events.GuestHouse
import app.events.RegistrationRequest
import app.normezo.NormezoSession
import app.core.AlertDialog
import app.core.AppDimens
import ui.theme.AppTheme
import app.main.StringIds
import app.ui.compose.BackButton
import ui.theme.BaseTheme

/**
 * View class for a Normezo event detail screen.
 *
 * @param context The context of the screen.
 * @param parentLifecycleOwner The parent [LifecycleOwner] for the host's lifecycle.
 * @param registrationRequestsViewModel The view model for registrations of the event.
 */
class NormezoEventDetailScreenView(
    context: Context,
    parentLifecycleOwner: LifecycleOwner,
    val registrationRequestsViewModel: EventRegistrationsViewModel
) : ComposeHostScreen(context, parentLifecycleOwner) {

    /** Flag indicating if back button is shown. **/
    var showBackButton by mutableStateOf(true)
    /** Flag indicating if refresh is in progress. **/
    var isRefreshing by mutableStateOf(false)
    var isLoadingInOverlay by mutableStateOf(false)
    /** Alert Handler, used to display alerts on this screen. **/
    var alertHandler by mutableStateOf<AlertDialog?>(null)

    /**
     * Measured sizes in pixels, written from onSizeChanged and read by the top bar fade and the
     * header padding.
     */
    var topBarSize by mutableStateOf(IntSize.Zero)
    var headerSize by mutableStateOf(IntSize.Zero)

    /**
     * Lazy values are read from the session once, on first access, and do not follow later session
     * changes for this view instance.
     */
    val isAllowedToViewRegistrations: Boolean by lazy { NormezoSession.getUserStatus()?.canViewRegistrations == true }
    val isAllowedToScanCheckIns: Boolean by lazy { NormezoSession.getUserStatus()?.canScanCheckIns == true }
    val canRegisterForEvent: Boolean by lazy { NormezoSession.canRegisterForEvents() }
    val canCheckInForEvent: Boolean by lazy { NormezoSession.canCheckInForEvents() }
    val isHouseAdmin: Boolean by lazy { NormezoSession.getUserStatus()?.isHouseAdmin == true }

    /** House of which the current user is admin. **/
    val userHouseAdminHouse: GuestHouse? by lazy { NormezoSession.getUserStatus()?.house }

    /** Current Event. **/
    var normezoEvent by mutableStateOf<NormezoEvent?>(null)

    /**
     * These recompute whenever normezoEvent is replaced; a null event makes each of them false.
     */
    val canRegister: Boolean by derivedStateOf { normezoEvent?.canRegister == true }
    val canCheckIn: Boolean by derivedStateOf { normezoEvent?.canCheckIn == true }
    val canUnregister: Boolean by derivedStateOf { normezoEvent?.canUnregister == true }
    val canEdit: Boolean by derivedStateOf { normezoEvent?.canEdit == true }

    /**
     * Registrations are listed only when the user may view them and the event is editable.
     */
    val shouldShowRegistrations: Boolean by derivedStateOf { isAllowedToViewRegistrations && canEdit }

    /** Whether the current user is admin of the house that hosts the event. **/
    val isAdminOfEventHouse: Boolean by derivedStateOf {
        // The event null check keeps a missing user house and a missing event from matching as
        // null == null.
        isHouseAdmin && normezoEvent != null &&
            userHouseAdminHouse?.id == normezoEvent?.house?.id
    }

    val shouldShowCheckInQRCodeButton: Boolean by derivedStateOf { isAllowedToScanCheckIns && isAdminOfEventHouse }
    /**
     * && binds tighter than ||. The footer shows when check-in is allowed and possible, or
     * registering is allowed and register or unregister is possible, or the QR button applies.
     */
    val shouldShowFooterButton: Boolean by derivedStateOf {
        (canCheckInForEvent && canCheckIn || canRegisterForEvent && (canRegister || canUnregister)) || shouldShowCheckInQRCodeButton
    }

    /** Indicates whether the check-in buttons are enabled. **/
    var isCheckInButtonEnabled by mutableStateOf(false)

    /** Callback, invoked when the back button is tapped. **/
    var onBackButtonClicked: () -> Unit = {}
    /** Callback, invoked when the view is pulled down to refresh. **/
    var onRefreshPulled: () -> Unit = {}
    /**
     * Callback, invoked when a registration request is tapped.
     */
    var onRegistrationRequestClicked: (RegistrationRequest) -> Unit = {}
    /**
     * Callback, invoked when the house is tapped.
     */
    var onHouseClicked: (GuestHouse) -> Unit = {}
    /** Callback, invoked when the register button is tapped in the footer. **/
    var onRegisterButtonClicked: () -> Unit = {}
    /** Callback, invoked when the unregister button is tapped in the footer. **/
    var onUnregisterButtonClicked: () -> Unit = {}
    /** Callback, invoked when the check-in button is tapped in the footer. **/
    var onCheckInButtonClicked: () -> Unit = {}
    /** Callback, invoked when the QR code button is tapped in the footer. **/
    var onCheckInQRCodeButtonClicked: () -> Unit = {}

    /**
     * Callback, invoked when the edit button is clicked.
     */
    var onEditButtonClicked: () -> Unit = {}

    /** Initializer, sets up the view. **/
    init {
        // Setup view:
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )

        setupView(composeView)

        composeView.setContent {
            BaseTheme {
                RenderContent()

                // Alert(s):
                HandleAlert()
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Rendering

    /** Renders the whole UI. **/
    @Composable
    private fun RenderContent() {
        Box(modifier = Modifier.fillMaxSize()) {
            val lazyListState = rememberLazyListState()

            // Top bar:
            RenderTopBar(lazyListState)

            Column(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // The refresh indicator also shows while the view model loads registrations,
                    // not only during a pull-to-refresh.
                    swipeRefreshLayout(
                        Modifier
                            .fillMaxSize(),
                        refreshing = isRefreshing || registrationRequestsViewModel.isLoading,
                        swipeEnabled = true,
                        indicatorOffset = true,
                        onRefreshPulled = onRefreshPulled
                    ) {
                        // Lazy list:
                        RenderLazyList(
                            modifier = Modifier.fillMaxSize(),
                            lazyListState = lazyListState
                        )
                    }

                    RenderEditButton()
                }

                // Footer:
                RenderFooterContent()
            }
        }
    }

    /** Renders the alert, based on the current alert handler. **/
    @Composable
    private fun HandleAlert() {
        // Copied to a local so the null-safe check and the call use the same value. Screen alerts
        // take precedence, so at most one alert is shown.
        val currentAlertHandler = alertHandler
        if (currentAlertHandler?.isVisible() == true) {
            // Screen alerts:
            alertFromHandler(currentAlertHandler)
        } else {
            val viewModelAlertHandler = registrationRequestsViewModel.dialog
            if (viewModelAlertHandler?.isVisible() == true) {
                // ViewModel alerts:
                alertFromHandler(viewModelAlertHandler)
            }
        }
    }

    /** Renders the top bar, which becomes opaque while the header scrolls out of view. **/
    @Composable
    private fun RenderTopBar(lazyListState: LazyListState) {
        // Both sizes are in pixels and stay zero until the first onSizeChanged call.
        val scrollRange = remember { derivedStateOf { headerSize.height - topBarSize.height } }
        val scrollOffset = rememberScrollOffsetState(lazyListState)
        val backgroundAlpha = remember {
            derivedStateOf {
                // A range of zero or below, as before both sizes are measured, gives 0 and avoids
                // dividing by zero. Example: header 600 px, top bar 150 px, range 450; offset 225
                // gives alpha 0.5, and offset 900 is capped at 1.
                if (scrollRange.value <= 0) 0f else min(1f, scrollOffset.value / scrollRange.value)
            }
        }
        // Exact comparison is reachable because min() caps the alpha at exactly 1f, so the divider
        // appears only once the bar is fully opaque.
        val isFullyOpaque = remember { derivedStateOf { backgroundAlpha.value == 1f } }

        topAppBarAndStatusBarWithPartShadow(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { topBarSize = it },
            navigationIcon = {
                BackButton(onClick = { onBackButtonClicked() })
            },
            backgroundColor = AppTheme.colors.topBar.copy(alpha = backgroundAlpha.value),
            shadowAlpha = if (isFullyOpaque.value) 1f else 0f,
        )
    }

    /**
     * Remembers the scroll offset of the list: the header height once the header is scrolled past,
     * otherwise the scroll offset of the first item.
     */
    @Composable
    private fun rememberScrollOffsetState(lazyListState: LazyListState): State<Float> {
        // Reading the list state through derived states means the result changes only when these
        // values change.
        val firstVisibleItemIndex = remember { derivedStateOf { lazyListState.firstVisibleItemIndex } }
        val firstVisibleItemScrollOffset = remember { derivedStateOf { lazyListState.firstVisibleItemScrollOffset } }
        return remember {
            derivedStateOf {
                (if (firstVisibleItemIndex.value > 0) headerSize.height else firstVisibleItemScrollOffset.value).toFloat()
            }
        }
    }

    /** Renders the edit button at the bottom end of the content. **/
    @Composable
    private fun BoxScope.RenderEditButton() {
        AnimatedVisibility(
            visible = canEdit,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            FloatingActionButton(
                onClick = { onEditButtonClicked() },
                modifier = Modifier
                    .conditional(!shouldShowFooterButton) { navigationBarsPadding() }
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        }
    }

    @Composable
    private fun RenderLazyList(
        modifier: Modifier,
        lazyListState: LazyListState,
    ) {
        // The navigation bar inset is added only when the footer is hidden, because otherwise the
        // footer sits below the list. The edit button applies the same rule.
        var insets = WindowInsets(bottom = AppDimens.verticalPadding)
        if (!shouldShowFooterButton) {
            insets = insets.add(WindowInsets.navigationBars)
        }
        // Leave room for the edit button:
        val contentPadding = (if (canEdit) {
            // The 60 dp plus padding lets the last item scroll clear of the floating edit button.
            insets.add(WindowInsets(bottom = 60.dp + AppDimens.verticalPadding))
        } else {
            insets
        }).asPaddingValues()

        val registrationItems = registrationRequestsViewModel.items.toList()
        // toList() gives a snapshot whose equality is structural, so the threshold is read again
        // only when the item contents change.
        val loadMoreThreshold = remember(registrationItems) { registrationRequestsViewModel.itemCount }
        // More registrations load only where the list shows them.
        if (shouldShowRegistrations) ZMLazyListShouldLoadMore(registrationRequestsViewModel, lazyListState, loadMoreThreshold)

        LazyColumn(
            modifier = modifier,
            state = lazyListState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.Top,
        ) {
            populateLazyColumn(this)
        }
    }

    /**
     * Populates the lazy column with event details sections.
     *
     * @param lazyListScope The scope where the lazy list items are added.
     */
    private fun populateLazyColumn(lazyListScope: LazyListScope) {
        lazyListScope.run {
            addHeaderItem(this)
            // Order of the sections: header, registrations with their loading row, then house.
            if (shouldShowRegistrations) {
                addRegistrationSection(this)
                // The load-more item is always present while registrations are shown, so its key
                // stays stable. It renders the progress bar only while the view model is loading.
                item(key = "registrationsLoadMore") {
                    if (registrationRequestsViewModel.isLoading) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            addHouseSection(this)
        }
    }

    /**
     * Adds the header section of the event to the lazy column.
     *
     * @param lazyListScope The scope where the header item is added.
     */
    private fun addHeaderItem(lazyListScope: LazyListScope) {
        lazyListScope.run {
            item(key = "header") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Image, kept clear of the top bar:
                    val topBarHeight = withDensity { topBarSize.height.toDp() }
                    imageHeader(
                        modifier = Modifier.onSizeChanged { headerSize = it },
                        imageUrl = normezoEvent?.imageUrl,
                        imageUrls = emptyList(),
                        indicatorOffset = topBarHeight + 20.dp,
                        overlay = { RenderImageHeaderOverlay() },
                    )

                    // Title:
                    titleHeader(
                        Modifier.fillMaxWidth(),
                        false,
                        { normezoEvent?.let { event -> titleRow(title = event.title) } },
                        normezoEvent?.timeAndLocationText ?: "",
                    )

                    // Description:
                    val description = normezoEvent?.description?.takeIf { it.isNotEmpty() }
                    // Empty descriptions are treated like a missing one, so no empty text block is
                    // rendered.
                    if (description != null) {
                        TextWithUrlDetection(
                            description,
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = AppDimens.horizontalPadding)
                                .padding(top = 5.dp, bottom = AppDimens.verticalPadding),
                            AppTheme.typography.body,
                        )
                    }
                }
            }
        }
    }

    /**
     * Adds the house details section to the lazy column.
     *
     * @param lazyListScope The scope where the house section is added.
     */
    private fun addHouseSection(lazyListScope: LazyListScope) {
        // Without a house the whole section is left out.
        val house = normezoEvent?.house ?: return

        lazyListScope.run {
            item(key = "house") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Header:
                    ListSectionHeader(
                        title = stringResource(StringIds.houseSectionTitle),
                        padding = if (shouldShowRegistrations) AppDimens.smallPadding else AppDimens.verticalPadding,
                    )

                    // Content:
                    ListCellWithDivider(
                        Modifier.padding(bottom = AppDimens.verticalPadding),
                        false,
                        true,
                        true,
                    ) { RenderSection(house) }
                }
            }
        }
    }

    /**
     * Adds item-views to the lazy column from the registration requests view model.
     *
     * @param lazyListScope The scope where the lazy list items are added.
     */
    private fun addRegistrationSection(lazyListScope: LazyListScope) {
        val registrationItems = registrationRequestsViewModel.paginatedItems
        lazyListScope.items(
            registrationItems,
            key = { (it as KeyedItem).key },
        ) { registrationItem ->
            RenderItem(registrationItem)
        }
    }

    /**
     * Renders the house details section.
     *
     * @param house The house to render.
     */
    @Composable
    private fun RenderSection(house: GuestHouse) {
        ImageTextSubtitleCell(
            modifier = Modifier.fillMaxWidth(),
            image = house.imageUrl,
            title = house.title,
            subtitle = house.subtitle,
            onClick = { onHouseClicked(house) })
    }

    /**
     * Renders a specific registration request.
     *
     * @param registrationItem The registration request item to render.
     */
    @Composable
    private fun RenderItem(registrationItem: Any) {
        when (registrationItem) {
            is HeaderItem -> ListSectionHeader(title = registrationItem.title)
            is PlaceholderItem -> EmptyText(
                Modifier.fillMaxWidth().padding(AppDimens.horizontalPadding),
                stringResource(app.R.string.registration_requests_empty)
            )
            is RegistrationRequestItem -> ListCellWithDivider(
                showTopShadow = registrationItem.isSelected,
                showBottomShadow = registrationItem.isExpanded
            ) {
                RegistrationRequestListItemCell(
                    registrationRequest = registrationItem.item,
                    onClick = onRegistrationRequestClicked
                )
            }
        }
    }

    /**
     * Renders the image header overlay, containing the event's status.
     */
    @Composable
    private fun RenderImageHeaderOverlay() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            contentAlignment = Alignment.BottomEnd,
        ) {
            // A registration status always decides the tag. Only without one does checked-in, then
            // ended, apply; otherwise no tag is shown.
            when (normezoEvent?.registrationStatus) {
                NormezoEvent.RegistrationStatus.Pending ->
                    ZMTag(stringResource(StringIds.registrationPending), AppTheme.colors.warning)
                NormezoEvent.RegistrationStatus.Approved ->
                    ZMTag(stringResource(StringIds.registrationApproved), AppTheme.colors.approve)
                NormezoEvent.RegistrationStatus.Rejected ->
                    ZMTag(stringResource(StringIds.registrationRejected), AppTheme.colors.destructive)
                null -> when {
                    normezoEvent?.checkedIn == true ->
                        ZMTag(stringResource(StringIds.checkedIn), AppTheme.colors.approve)
                    normezoEvent?.isEnded() == true ->
                        ZMTag(stringResource(StringIds.eventEnded), AppTheme.colors.destructive)
                }
            }
        }
    }

    /**
     * Renders the footer with the QR code, check-in or (un)register button.
     */
    @Composable
    private fun RenderFooterContent() {
        AnimatedVisibility(
            visible = shouldShowFooterButton,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // Button(s):
            if (shouldShowCheckInQRCodeButton) {
                ZMButton(
                    onClick = { onCheckInQRCodeButtonClicked() },
                    modifier = Modifier.footerButton(),
                    enabled = isCheckInButtonEnabled,
                ) {
                    Text(stringResource(StringIds.showCheckInQRCode))
                }
            } else if (canCheckInForEvent && canCheckIn) {
                // Recomputed only when the event instance changes.
                val isCheckedIn = remember(normezoEvent) { normezoEvent?.checkedIn == true }
                ZMButton(
                    onClick = { onCheckInButtonClicked() },
                    modifier = Modifier.footerButton(),
                    enabled = isCheckInButtonEnabled && !isCheckedIn,
                ) {
                    Text(stringResource(if (isCheckedIn) StringIds.checkedIn else StringIds.checkIn))
                }
            } else {
                val colors = AppTheme.colors.buttonColorsFor(
                    if (canUnregister) AppTheme.colors.destructive else AppTheme.colors.primary
                )
                ZMButton(
                    onClick = {
                        if (canUnregister) {
                            onUnregisterButtonClicked()
                        } else {
                            onRegisterButtonClicked()
                        }
                    },
                    modifier = Modifier.footerButton(),
                    colors = colors,
                ) {
                    Text(stringResource(if (canUnregister) StringIds.unregister else StringIds.register))
                }
            }
        }
    }
}
