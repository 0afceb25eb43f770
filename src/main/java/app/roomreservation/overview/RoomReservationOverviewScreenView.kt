package app.roomreservation.overview

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.ui.compose.NavigationBackButton
import app.ui.compose.LabeledCheckBox
import app.ui.compose.ListSectionHeader
import app.ui.compose.SingleLinkText
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.ZMButton
import components.alertFromHandler
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.FormViewModelSheets
import app.ui.compose.FormViewModelDialogs
import app.compose.extensions.footerButton
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.formatLocalizedDate
import app.compose.extensions.fromEpochSeconds
import app.forms.FormViewModel
import app.forms.showFormFieldsView
import java.time.format.FormatStyle
import app.rooms.ActivityCategory
import app.rooms.ReservationForm
import app.rooms.RoomStatus
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.StringIds
import ui.theme.AppTheme
import ui.theme.provideTheme
import app.core.AlertDialog
import app.core.AppDimens
import app.util.getStringResource
import app.core.AlertHandler
import app.ui.compose.BackButton
import app.ui.compose.animatedLoaderOverlay

/**
 * Composable screen view for displaying the room reservation overview and form.
 *
 * This screen shows reservation details, allows filling in required form fields,
 * handles terms acceptance, and provides actions for reserving or going back.
 *
 * @param context Android [Context].
 * @param lifecycleOwner [LifecycleOwner] for managing lifecycle-aware operations.
 * @param activity The selected [ActivityCategory] for the reservation.
 * @param dayBlock The selected [RoomStatus] block representing the reserved time.
 * @param formHandlerGeneral The [FormViewModel] for general reservation fields.
 * @param formHandlerActivity The [FormViewModel] for activity-specific fields.
 * @param formHandlerRoom The [FormViewModel] for room-specific fields.
 *
 * Usage:
 * - Instantiate with all required parameters.
 * - Attach to a parent layout.
 * - Set callbacks for back, reserve, and terms actions as needed.
 */
@OptIn(ExperimentalLayoutApi::class)
class RoomReservationOverviewScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val activity: ActivityCategory,
    private val dayBlock: RoomStatus,
    formHandlerGeneral : FormViewModel,
    formHandlerActivity : FormViewModel,
    formHandlerRoom : FormViewModel
) : ComposeHostScreen(context, lifecycleOwner) {

    // --- Form and UI state management ---
    private val formState = mutableStateOf<ReservationForm?>(null)
    private val loadingState = mutableStateOf(false)
    private val termsAcceptedState = mutableStateOf(false)
    /**
     * True when the loaded form does not require terms, or when the box is ticked. With no form
     * loaded it falls back to termsAccepted, but canReserve is still false then because it also
     * needs a form.
     */
    private val termsAcceptedValidState = derivedStateOf {
        form?.showTermsCheckbox == false || termsAccepted
    }
    /**
     * Recomputes whenever a snapshot state it reads changes: form, isLoading, termsAccepted and
     * any state behind each handler's isValid. Reserving needs a loaded form, no screen-level
     * loading, every handler valid, and terms settled.
     */
    private val canReserveState = derivedStateOf {
        (form != null)
                && !isLoading
                && formHandlers.all { it.getIsFormValid() }
                && termsAcceptedValid
    }
    private val alertHandlerState = mutableStateOf<AlertHandler?>(null)

    // --- Public callbacks for UI actions ---
    /**
     * Callback invoked when the back button is clicked.
     */
    var onBackButtonClicked: () -> Unit = {}
    /**
     * Callback invoked when the reserve button is clicked.
     */
    var onReserveButtonClicked: () -> Unit = {}
    /**
     * Callback invoked when the terms link is clicked.
     */
    var onTermsLinkClicked: () -> Unit = {}

    // Form handlers in display order
    val formHandlers: List<FormViewModel> = listOf(
        formHandlerGeneral,
        formHandlerActivity,
        formHandlerRoom
        )
    /**
     * These references exist so formSection can tell which section a handler belongs to.
     * formHandlers only fixes the display order.
     */
    private val generalFormHandler = formHandlerGeneral
    private val activityFormHandler = formHandlerActivity
    private val roomFormHandler = formHandlerRoom

    // --- Public state properties ---
    /**
     * The current alert handler to show, or null if none.
     */
    var alertHandler: AlertHandler?
        get() = alertHandlerState.value
        set(value) { alertHandlerState.value = value }

    /**
     * The current reservation form state.
     */
    var form: ReservationForm?
        get() = formState.value
        set(value) { formState.value = value }

    /**
     * Whether the screen is currently loading data.
     */
    var isLoading: Boolean
        get() = loadingState.value
        set(value) { loadingState.value = value }

    /**
     * Whether the terms and conditions have been accepted.
     */
    var termsAccepted: Boolean
        get() = termsAcceptedState.value
        set(value) { termsAcceptedState.value = value }

    /**
     * Indicates if the terms state is valid (e.g., checkbox is checked if required).
     */
    private val termsAcceptedValid: Boolean by termsAcceptedValidState

    private val canReserve: Boolean by canReserveState

    /**
     * Layout params are set before setupView so the compose view fills its parent once attached.
     */
    init {
        // View setup
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme { // Provide the theme to the composable
                val focusManager = LocalFocusManager.current
                val scrollState = rememberScrollState()

                val isImeVisible = WindowInsets.isImeVisible

                // Monitor keyboard visibility
                LaunchedEffect(isImeVisible) {
                    // If keyboard closes from ANY source (back button, system, etc.)
                    // then clear focus to maintain consistent state
                    if (!isImeVisible) {
                        focusManager.clearFocus()
                    }
                }

                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    topAppBarAndStatusBar(
                        title = ComposableSingletons.overviewIcon,
                        navigationIcon = {
                            BackButton(onClick = { onBackButtonClicked() })
                        }
                    )
                    // weight(1f) gives this column whatever height is left between the top bar and
                    // the button. Without it the scrolling content would push the button off
                    // screen.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f)
                            .background(AppTheme.colors.background)
                            .verticalScroll(scrollState)
                    ) {
                        contentView()
                    }
                    // Kept outside the scrolling column so the reserve button stays pinned at the
                    // bottom. It is enabled only while canReserve holds.
                    ZMButton(onClick = { onReserveButtonClicked() }, enabled = canReserve, modifier = Modifier.footerButton(), content = ComposableSingletons.buttonIcon)
                }

                // Render the alert dialog if set
                alertHandler?.let { alert ->
                    if(alert.isVisible) {
                        alertFromHandler(alert)
                    }
                }

                // Emitted after the main column so these overlays draw above the content. Each
                // handler's loader and alert covers the screen independently of the screen-level
                // isLoading.
                formHandlers.forEach { handler ->
                    FormViewModelSheets(handler)
                    handler.getIsLoading().let { isFormLoading ->
                        animatedLoaderOverlay(isLoading = isFormLoading)
                    }
                    FormViewModelDialogs(handler)
                }

                // Render the loading overlay if loading
                animatedLoaderOverlay(isLoading = isLoading)

                clearFocusIfKeyboardCloses()
            }
        }
    }

    /**
     * Renders the main content of the screen: top panel and form section.
     */
    @Composable
    private fun contentView() {
        topPanel()
        formSection()
    }

    /**
     * Renders the reservation form fields and terms checkbox if present.
     */
    @Composable
    private fun formSection() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = AppDimens.verticalPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Show the dynamic form fields first, if they exist
            if (form != null) {
                // Handlers with no fields are dropped entirely, header included, so an empty
                // section leaves no gap.
                val visibleHandlers = formHandlers.filter { it.getFields().isNotEmpty() }
                visibleHandlers.forEach { handler ->
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Picks the section title by matching the handler against the three
                        // constructor arguments. If two arguments are the same instance, the first
                        // matching branch wins.
                        val headerRes = when (handler) {
                            generalFormHandler -> StringIds.generalSectionTitle
                            activityFormHandler -> StringIds.activitySectionTitle
                            roomFormHandler -> StringIds.roomSectionTitle
                            else -> null
                        }
                        // An unmatched handler gets an empty title. The first visible section gets
                        // no top padding and every other section gets 30dp.
                        ListSectionHeader(
                            title = headerRes?.let { stringResource(it) } ?: "",
                            padding = (if(handler == visibleHandlers.first()) 0.dp else 30.dp)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        showFormFieldsView(modifier = Modifier.fillMaxWidth().padding(horizontal = AppDimens.defaultPadding),handler)
                    }
                }
            }

            // Then show the terms checkbox only if it's required
            if (form?.showTermsCheckbox == true) {
                // Shown only when the form requires terms. termsAccepted keeps its value if the
                // form changes, and it only matters while requiresTermsAcceptance is true.
                LabeledCheckBox(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = AppDimens.defaultPadding).padding(top = 10.dp),
                    checked = termsAccepted,
                    onCheckedChange = { termsAccepted = it },
                    labelContent = {
                        val linkText = remember { getStringResource(context, StringIds.termsLinkText) }
                        val text = remember { context.getString(StringIds.termsText, linkText) }
                        SingleLinkText(
                            text = text,
                            matchingText = linkText,
                            onClick = { onTermsLinkClicked() }
                        )
                    }
                )
            }
        }
    }

    /**
     * Renders the top panel with reservation details such as activity, room, date, and time.
     */
    @Composable
    private fun topPanel() {
        // Rows come from the constructor's activity and dayBlock, so they never change for this
        // instance. Only the time row, the last one, omits its divider.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .drawColoredShadow(alpha = 0.05f, offsetY = 2.dp, shadowRadius = 10.dp)
                .background(MaterialTheme.colors.surface)
        ) {
            // Activity row
            topPanelRow(stringResource(StringIds.activityLabel), activity.title, activity.subtitle)
            // Room row
            topPanelRow(stringResource(StringIds.roomLabel), dayBlock.roomTitle, null)
            // Date row
            topPanelRow(stringResource(StringIds.dateLabel), dayBlock.timestamp.fromEpochSeconds().toLocalDate().formatLocalizedDate(FormatStyle.FULL), null)
            // Time row
            topPanelRow(stringResource(StringIds.timeLabel), dayBlock.time, null, false)
        }
    }

    /**
     * Renders a single row in the top panel.
     *
     * @param title The label of the row (e.g., "Activity").
     * @param value The main value to display (e.g., "Pottery").
     * @param additionalInfo Optional extra info to display below the value.
     * @param showDivider Whether a divider is drawn below the row.
     */
    @Composable
    private fun topPanelRow(title: String, value: String, additionalInfo: String? = null, showDivider: Boolean = true) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppDimens.defaultPadding, vertical = AppDimens.defaultPadding)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(title, style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold))
                    Spacer(modifier = Modifier.width(AppDimens.defaultPadding))
                    // weight(1f) lets the title keep its natural width while the value takes the
                    // remaining space and is the text that gets cut off when long.
                    Text(
                        text = value,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.body1.copy()
                    )
                }
                // The extra line below the value appears only when additionalInfo is non-null. The
                // activity row always passes its formatted details here.
                additionalInfo?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.caption.copy()
                        )
                }
            }
            // showDivider defaults to true, so callers pass false only for the final row.
            if (showDivider) {
                Divider(color = AppTheme.colors.divider)
            }
        }
    }
}
