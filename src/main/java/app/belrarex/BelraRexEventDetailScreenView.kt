/*
 * Renders an event detail screen inside a ComposeHostScreen: an image header with a status tag,
 * the title, subtitle and description, an optional list of registration requests, and the event's
 * house. The owner drives it by assigning the public Compose state properties and callback
 * lambdas, so any assignment recomposes the affected parts. One LazyListState is shared between
 * the list and the top bar, whose background fades in as the header scrolls away, using the
 * measured sizes of both. A footer button switches between register and unregister, a floating
 * edit button appears for editable events, and alerts come from this view's own handler first and
 * the registration view model's dialog second.
 */
package app.belrarex

import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import app.R
import app.compose.extensions.footerButton
import app.compose.extensions.withDensity
import app.belrarex.registration.BelraRexRegistrationRequestListItemCell
import app.session.UserSession
import ui.theme.AppTheme
import ui.theme.provideTheme
import app.core.AlertDialog
import app.core.AppDimens
import app.ui.compose.EmptyText
import app.ui.compose.ImageTextSubtitleCell
import app.ui.compose.ListCellTitleSubtitleAdminLabel
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMLazyListShouldLoadMore
import app.ui.compose.LoaderOverlay
import app.ui.compose.TextWithUrlDetection
import app.ui.compose.ZMAlert
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.ui.compose.NavigationBackButton
import app.ui.compose.alertFromHandler
import app.ui.compose.ZMLazyListLoadMoreView
import app.ui.compose.ZMButton
import app.ui.compose.ZMTag
import alnotix.BelraRexEvent
import alnotix.BelraRexHouse
import alnotix.BelraRexRegistrationRequest
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.textpage.swipeRefreshLayout
import nl.fentevex.base.screens.textpage.titleRow
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.titleHeader

/**
 * Paging, loading flags, dialog and list items for registration requests all come from
 * registrationRequestsViewModel, while the event itself comes from belraRexEvent.
 */
class BelraRexEventDetailScreenView(context: Context, lifecycleOwner: LifecycleOwner, val registrationRequestsViewModel: RegistrationListModel) : ComposeHostScreen(context, lifecycleOwner) {

    var showBackButton by mutableStateOf(true)
    /**
     * Ored with registrationRequestsViewModel.isLoading, so the swipe indicator shows while either
     * one is true.
     */
    var refreshing by mutableStateOf(false)
    var loadingInOverlay by mutableStateOf(false)
    /**
     * Checked before the view model's dialog in HandleAlert, so when both are visible only this
     * one is shown.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)
    /**
     * Both sizes start at zero and are filled by onSizeChanged, so the top bar stays transparent
     * until both have been measured.
     */
    var topBarSize by mutableStateOf(IntSize.Zero)
    var headerSize by mutableStateOf(IntSize.Zero)
    /**
     * While this is null, every derived flag below is false and the header falls back to empty
     * strings.
     */
    var belraRexEvent: BelraRexEvent? by mutableStateOf(null)
    val canRegister by derivedStateOf { belraRexEvent?.canRegister == true }
    val canUnregister by derivedStateOf { belraRexEvent?.canUnregister == true }
    val canEdit by derivedStateOf { belraRexEvent?.canEdit == true }
    /**
     * Also true for a logged-out user. Then both can flags are false, so the button reads
     * "register" and calls onRegisterButtonClicked.
     */
    val showFooterButton by derivedStateOf { canRegister || canUnregister || !UserSession.isLoggedIn() }

    /**
     * Each callback is a no-op until the owner assigns it.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onHouseClicked: (BelraRexHouse) -> Unit = {}
    var onEditButtonClicked: () -> Unit = {}
    var onRegistrationRequestClicked: (BelraRexRegistrationRequest) -> Unit = {}
    var onRegisterButtonClicked: () -> Unit = {}
    var onUnregisterButtonClicked: () -> Unit = {}
    var onRefreshPulled: () -> Unit = {}

    init {
        // Match-parent margin params let the hosting layout stretch the compose view over the
        // whole screen.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        // LoaderOverlay and HandleAlert are emitted after Content within the same theme scope.
        composeView.setContent {
            provideTheme {
                Content()
                LoaderOverlay(loadingInOverlay)
                HandleAlert()
            }
        }
    }

    @Composable
    private fun Content() {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Hoisted here so TopBar and LazyList read the same scroll position.
            val lazyListState = rememberLazyListState()
            TopBar(lazyListState)
            Column(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Pulling to refresh only calls onRefreshPulled. The indicator stops when the
                    // owner resets refreshing and the view model stops loading.
                    swipeRefreshLayout(
                        modifier = Modifier.fillMaxSize(),
                        refreshing = refreshing || registrationRequestsViewModel.isLoading,
                        indicatorOffset = true,
                        swipeEnabled = true,
                        onRefreshPulled = onRefreshPulled
                    ) {
                        LazyList(Modifier.fillMaxSize(), lazyListState)
                    }
                    // Placed inside the weighted box, so the button sits at the bottom-right of
                    // the list area and stays above the footer.
                    EditButton()
                }
                // Below the weighted box, so when the footer is visible the list area shrinks by
                // the footer's height.
                FooterContent()
            }
        }
    }

    @Composable
    private fun TopBar(lazyListState: LazyListState) {
        // The distance the header can scroll before it is hidden under the top bar. For example, a
        // 600 px header and a 150 px bar give 450.
        val maxScrollOffset by remember { derivedStateOf { headerSize.height - topBarSize.height } }
        val scrollOffset by rememberScrollOffsetState(lazyListState)
        // Top bar background fades in while the header scrolls away
        val alpha by remember {
            derivedStateOf {
                // Before measurement both sizes are zero, and a header not taller than the bar
                // gives zero or less. Returning 0 here avoids dividing by that.
                if (maxScrollOffset <= 0) {
                    0f
                } else {
                    // With a max of 450, an offset of 225 gives alpha 0.5, and an offset of 600 is
                    // capped at 1.
                    min(1f, scrollOffset / maxScrollOffset)
                }
            }
        }
        // The shadow switches on only at full opacity, not gradually.
        val isFullyScrolled by remember { derivedStateOf { alpha == 1f } }
        topAppBarAndStatusBarWithPartShadow(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { topBarSize = it },
            navigationIcon = {
                NavigationBackButton(onClick = { onBackButtonClicked() })
            },
            backgroundColor = AppTheme.colors.surface.copy(alpha = alpha),
            shadowAlpha = if (isFullyScrolled) 1f else 0f
        )
    }

    @Composable
    private fun rememberScrollOffsetState(lazyListState: LazyListState): State<Float> {
        // Wrapping each read in derivedStateOf means only changes to these two values invalidate
        // the offset below.
        val firstVisibleItemIndex by remember { derivedStateOf { lazyListState.firstVisibleItemIndex } }
        val firstVisibleItemScrollOffset by remember { derivedStateOf { lazyListState.firstVisibleItemScrollOffset } }
        return remember {
            derivedStateOf {
                (if (firstVisibleItemIndex > 0) headerSize.height else firstVisibleItemScrollOffset).toFloat()
            }
        }
    }

    @Composable
    private fun BoxScope.EditButton() {
        // Fades in and out as canEdit changes.
        AnimatedVisibility(
            visible = canEdit,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            FloatingActionButton(
                onClick = { onEditButtonClicked() },
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = AppDimens.spacing, vertical = AppDimens.bottomSpacing)
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        }
    }

    @Composable
    private fun FooterContent() {
        AnimatedVisibility(
            visible = showFooterButton,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // Unregister takes priority. canUnregister true calls unregister; any other visible
            // case, canRegister or logged out, calls register.
            ZMButton(
                onClick = {
                    if (canUnregister) {
                        onUnregisterButtonClicked()
                    } else {
                        onRegisterButtonClicked()
                    }
                },
                modifier = Modifier.footerButton(),
                colors = AppTheme.colors.buttonColorsFor(
                    if (canUnregister) AppTheme.colors.error else AppTheme.colors.primary
                )
            ) {
                Text(
                    stringResource(if (canUnregister) R.string.unregister else R.string.register),
                    style = AppTheme.typography.button
                )
            }
        }
    }

    @Composable
    private fun HandleAlert() {
        // The non-null assertion relies on the visibility check on the line above for the same
        // property.
        if (alertHandler?.isVisible == true) {
            alertFromHandler(alertHandler!!)
        } else if (registrationRequestsViewModel.dialog?.isVisible == true) {
            alertFromHandler(registrationRequestsViewModel.dialog!!)
        }
    }

    @Composable
    private fun ImageHeaderOverlay() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            contentAlignment = Alignment.BottomEnd
        ) {
            // An event whose status is null but isFull is true shows a "full" tag. When the event
            // itself is null, the status is null and isFull fails, so no tag is drawn.
            when (belraRexEvent?.registrationStatus) {
                BelraRexEvent.RegistrationStatus.Pending -> {
                    ZMTag(
                        text = stringResource(R.string.pending),
                        color = AppTheme.colors.warning
                    )
                }

                BelraRexEvent.RegistrationStatus.Approved -> {
                    ZMTag(
                        text = stringResource(R.string.approved),
                        color = AppTheme.colors.approve
                    )
                }

                BelraRexEvent.RegistrationStatus.Rejected -> {
                    ZMTag(
                        text = stringResource(R.string.rejected),
                        color = AppTheme.colors.error
                    )
                }

                null -> {
                    if (belraRexEvent?.isFull == true) {
                        ZMTag(
                            text = stringResource(R.string.full),
                            color = AppTheme.colors.error
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun LazyList(modifier: Modifier, lazyListState: LazyListState) {
        // Bottom spacing always applies. The navigation bar inset is added only when the footer is
        // hidden, so that the last item clears the system bar itself.
        var windowInsets = WindowInsets(bottom = AppDimens.bottomSpacing)
        if (!showFooterButton) {
            windowInsets = windowInsets.add(WindowInsets.navigationBars)
        }
        // Leave room for the edit button below the last item
        val contentPadding = if (canEdit) {
            windowInsets.add(WindowInsets(bottom = 60.dp + AppDimens.bottomSpacing))
        } else {
            windowInsets
        }.asPaddingValues()
        // toList takes a snapshot of the items, and the remember key compares snapshots by
        // equality, so itemCount is re-read only when the list contents change.
        val list = registrationRequestsViewModel.items.toList()
        val itemCount = remember(list) { registrationRequestsViewModel.itemCount }
        // Receives the shared list state, the item count and the view model's load-more callback.
        ZMLazyListShouldLoadMore(lazyListState, itemCount, registrationRequestsViewModel.onLoadMore)
        LazyColumn(
            modifier = modifier,
            state = lazyListState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.Top
        ) {
            // Item order: header, then registration rows, load-more indicator and spacer only for
            // editable events, then the house. The fixed string keys keep each item's state across
            // recompositions.
            addHeaderItem(this)
            if (belraRexEvent?.canEdit == true) {
                addRegistrationRequestItems(this)
                item(key = "registrationsLoadMore") {
                    // The load-more indicator is tied to isRefreshing, not isLoading. On hide it
                    // shrinks as well as fading, so the list closes the gap smoothly.
                    AnimatedVisibility(
                        visible = registrationRequestsViewModel.isRefreshing,
                        enter = fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        ZMLazyListLoadMoreView()
                    }
                }
                item(key = "paddingToHouseSection") {
                    Box(Modifier.height(AppDimens.spacing))
                }
            }
            addHouseItem(this)
        }
    }

    private fun addRegistrationRequestItems(lazyListScope: LazyListScope) {
        val list = registrationRequestsViewModel.listItems
        // Keys must be unique across the whole LazyColumn, which throws on duplicates. Request
        // keys must therefore not collide with each other or with "header", "house",
        // "registrationsLoadMore" or "paddingToHouseSection".
        lazyListScope.items(list, key = { it.key }) { item ->
            when (item) {
                is HeaderItem -> {
                    ListSectionHeader(
                        title = item.title
                    )
                }

                is EmptyItem -> {
                    EmptyText(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppDimens.spacing, vertical = AppDimens.bottomSpacing),
                        stringResource(R.string.registration_requests_empty)
                    )
                }

                is RegistrationItem -> {
                    // The top shadow on the first row and the bottom shadow on the last row frame
                    // the requests as one group.
                    ListCellWithDivider(
                        isInset = false,
                        showTopShadow = item.isFirst,
                        showBottomShadow = item.isLast
                    ) {
                        BelraRexRegistrationRequestListItemCell(
                            registrationRequest = item.item,
                            onClick = { onRegistrationRequestClicked(item.item) }
                        )
                    }
                }

                else -> {}
            }
        }
    }

    private fun addHeaderItem(lazyListScope: LazyListScope) {
        // The single header item is item 0, which rememberScrollOffsetState relies on when it
        // treats index 0 as the header.
        lazyListScope.item(key = "header") {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                // This measurement feeds headerSize for the top bar fade. The indicator offset is
                // the top bar height in dp plus 20 dp, so a 56 dp bar gives 76 dp.
                imageHeader(
                    modifier = Modifier.onSizeChanged { headerSize = it },
                    indicatorOffset = withDensity { topBarSize.height.toDp() } + 20.dp,
                    imageUrl = belraRexEvent?.imageUrl,
                    imageUrls = emptyList()
                ) {
                    ImageHeaderOverlay()
                }
                titleHeader(
                    Modifier.fillMaxWidth(),
                    false,
                    {
                        titleRow(
                            title = belraRexEvent?.title ?: ""
                        )
                    },
                    belraRexEvent?.subtitle ?: ""
                )
                // The description block is left out when the description is null or empty, so no
                // padding is added for it.
                belraRexEvent?.description?.takeIf { it.isNotEmpty() }?.let { description ->
                    TextWithUrlDetection(
                        description,
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppDimens.spacing)
                            .padding(top = 5.dp, bottom = AppDimens.bottomSpacing),
                        AppTheme.typography.body
                    )
                }
            }
        }
    }

    private fun addHouseItem(lazyListScope: LazyListScope) {
        // No house item is emitted when the event is null or has no house.
        belraRexEvent?.house?.let { house ->
            lazyListScope.item(key = "house") {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    ListSectionHeader(
                        title = stringResource(R.string.house)
                    )
                    // Shadows on both edges because the house is a group of exactly one cell. The
                    // bottom padding separates it from the list's end padding.
                    ListCellWithDivider(
                        modifier = Modifier.padding(bottom = AppDimens.bottomSpacing),
                        isInset = false,
                        showTopShadow = true,
                        showBottomShadow = true
                    ) {
                        ImageTextSubtitleCell(
                            title = house.title,
                            subtitle = house.subtitle,
                            image = house.imageUrl,
                            onClick = { onHouseClicked(house) }
                        )
                    }
                }
            }
        }
    }
}
