/*
 * Shows one calendar item as a detail page, built on TextPageScreenView by overriding its render
 * hooks for the scroll container, title header, image-header overlay, body, footer and overlays.
 * The host assigns calendarItem, which is backed by Compose snapshot state. Every render method
 * and the derived states for registration and the footer button's enabled flag read that state, so
 * the page recomposes after each assignment. The form handler supplies the optional form fields,
 * the form validity used by enrol actions, and the sheets and dialogs drawn over the content. User
 * actions leave only through the public callback properties, which do nothing by default.
 */
package app.calendar.detail

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import ixvario.screen.IxvarioItem
import app.calendar2.CalendarItem
import app.calendar2.CalendarEnrolledUserImages
import app.ui.compose.EmptyText
import app.ui.compose.ListSectionHeader
import app.ui.compose.verticalSpacer
import app.ui.compose.ZMButton
import app.ui.compose.ZMButtonDefaults
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ImageTextSubtitleCell
import app.ui.compose.ZMIcon
import app.ui.compose.ZMTag
import app.ui.compose.verticalScrollbar
import app.ui.compose.FormViewModelSheets
import app.ui.compose.FormViewModelDialogs
import app.core.AppDimens
import app.compose.extensions.withContentColor
import androidx.compose.foundation.layout.navigationBarsPadding
import app.compose.extensions.footerButton
import app.forms.showFormFieldsView
import app.forms.FormViewModel
import nl.fentevex.base.screens.textpage.TextPageScreenView
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

/**
 * Screenview for displaying a calendar item.
 * Based on TextPageScreenView.
 */
class CalendarDetailScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel
) : TextPageScreenView(context, lifecycleOwner) {

    /**
     * Single source of state for the page. It is null until the host assigns an item. Every
     * derived state below and every render method reads it, so an assignment recomposes whatever
     * read it.
     */
    private val calendarItemState = mutableStateOf<CalendarItem?>(null)
    /**
     * Each derivedStateOf is created once with the view and recomputes when state read inside its
     * compute function changes. Readers recompose only when the result itself changes:
     * registeredState stays true across two enrolled items and does not notify.
     */
    private val inviteVisibleState = derivedStateOf { computeInviteVisible() }
    private val registeredState = derivedStateOf { computeRegistered() }
    private val labelState = derivedStateOf { computeLabel() }
    private val labelInDestructiveState = derivedStateOf { computeLabelInDestructiveColor() }

    /**
     * The setter writes straight into calendarItemState with no copy or check. Under
     * mutableStateOf's default structural-equality policy, assigning an equal item again triggers
     * no recomposition.
     */
    var calendarItem: CalendarItem?
        get() = calendarItemState.value
        set(value) {
            calendarItemState.value = value
        }

    /**
     * Callback that is called when the footer button is clicked, only when the event can be booked.
     */
    var onFooterButtonClicked: (calendarItem: CalendarItem) -> Unit = { }

    /**
     * Callback that is called when the view details button is clicked.
     */
    var onViewDetailsButtonClicked: () -> Unit = { }

    /**
     * Callback that is called when the unregister button is clicked.
     */
    var onUnregisterButtonClicked: () -> Unit = { }

    /**
     * Callback that is called when the organizer subview is clicked.
     */
    var onOrganizerClicked: (item: IxvarioItem) -> Unit = { }

    /**
     * Callback that is called when the enrolled subview is clicked.
     */
    var onEnrolledUsersClicked: () -> Unit = { }

    /**
     * Invoked from the invite link in the title header, which appears only when the item's
     * enrollment allows inviting other members.
     */
    var onInviteButtonClicked: () -> Unit = { }

    private val label: String?
        get() = labelState.value

    private val labelInDestructiveColor: Boolean
        get() = labelInDestructiveState.value

    private val inviteVisible: Boolean
        get() = inviteVisibleState.value

    /**
     * False when there is no item or no enrollment. It decides whether the footer offers an
     * unregister or view-details button or the booking button.
     */
    val registered: Boolean
        get() = registeredState.value

    /**
     * Separate implementation, used by computed value, for use within derivedStateOf.
     */
    private fun computeLabel(): String? = calendarItem?.enrollment?.enrollmentStatusLabel?.let {
        // Empty labels become null, so callers need only a null check: "" gives null, while "Full"
        // stays "Full".
        if (it.isNotEmpty()) it else null
    }

    /**
     * Separate implementation, used by computed value, for use within derivedStateOf.
     */
    private fun computeLabelInDestructiveColor(): Boolean =
        calendarItem?.enrollment?.enrollmentStatusCritical ?: false

    /**
     * Separate implementation, used by computed value, for use within derivedStateOf.
     */
    private fun computeRegistered(): Boolean = calendarItem?.enrollment?.isEnrolled ?: false

    /**
     * Separate implementation, used by computed value, for use within derivedStateOf.
     */
    private fun computeInviteVisible(): Boolean {
        // With no item there is nothing to book, so the footer button stays disabled.
        val calendarItem = calendarItem ?: return false
        // The when is exhaustive over the Action subtypes, so adding a subtype fails compilation
        // here until it is handled. Only the enrol action depends on item data and form validity.
        // The other booking actions are always enabled, and the standard action never is.
        return when (val action = calendarItem.action) {
            is CalendarItem.Action.EnrolAction -> {
                // Enrolling needs both checks to pass: the item allows enrolling (seats are left)
                // and the form is valid.
                action.enrollmentInfo.enrollmentPossible && formHandler.getIsFormValid()
            }
            CalendarItem.Action.StandardAction -> false
            is CalendarItem.Action.EnrolCongressusAction -> true
            is CalendarItem.Action.UrlAction -> true
            is CalendarItem.Action.TicketCongressusAction -> true
        }
    }

    @Composable
    override fun renderScrollContainer(
        scrollState: ScrollState,
        childs: @Composable ColumnScope.() -> Unit
    ) {
        // The scrollbar and verticalScroll share one ScrollState, so the bar tracks the scroll
        // offset. navigationBarsPadding keeps the last content clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .navigationBarsPadding()
                .verticalScrollbar(scrollState)
                .verticalScroll(scrollState)
        ) {
            childs()
        }
    }

    @Composable
    override fun ColumnScope.renderBelowHeadersContent() {
        // Body order is fixed: text first, then the form fields when the handler has any, then the
        // organizer section.
        renderTextContent()
        // With no fields, neither the form container nor its padding is added.
        if (formHandler.getFields().isNotEmpty()) {
            showFormFieldsView(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = AppDimens.horizontalPadding,
                        vertical = AppDimens.verticalPadding
                    ),
                formHandler = formHandler
            )
        }
        Organizer()
    }

    @Composable
    override fun renderTextContent() {
        // Only an item whose text is present but empty gets the placeholder. A null item or null
        // text falls through to the base rendering.
        if (calendarItem?.text?.isEmpty() == true) {
            EmptyText(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = AppDimens.verticalPadding),
                text = stringResource(StringIds.noContent)
            )
        } else {
            super.renderTextContent()
        }
    }

    @Composable
    private fun Organizer() {
        // The whole section, header included, is omitted when the item or its organizer is null. A
        // click hands this organizer item to onOrganizerClicked.
        calendarItem?.organizer?.let { item ->
            // Display organizer
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                ListSectionHeader(title = stringResource(StringIds.organizer))
                ListCellWithDivider(
                    Modifier.padding(bottom = AppDimens.verticalPadding),
                    false,
                    true,
                    true
                ) {
                    ImageTextSubtitleCell(
                        image = item.imageUrl,
                        title = item.title,
                        subtitle = item.subtitle,
                        onClick = { onOrganizerClicked.invoke(item) },
                    )
                }
            }
        }
    }

    @Composable
    override fun renderFooterContent() {
        // remember keeps one derived state across recompositions. Because that state reads
        // calendarItem, it still updates when a new item is set.
        val shouldShowFooterState =
            remember {
                derivedStateOf {
                    when (calendarItem?.action) {
                        // No item or a standard action hides the footer; every booking-style
                        // action shows it.
                        null, CalendarItem.Action.StandardAction -> false
                        is CalendarItem.Action.EnrolAction,
                        is CalendarItem.Action.EnrolCongressusAction,
                        is CalendarItem.Action.TicketCongressusAction,
                        is CalendarItem.Action.UrlAction -> true
                    }
                }
            }
        // AnimatedVisibility keeps composing its content while the exit animation runs. That is
        // why the inner branches must also cope with a standard or null action.
        AnimatedVisibility(
            visible = shouldShowFooterState.value,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // Registered users get a management button instead of the booking one. A ticket action
            // offers view details, and any other action offers unregister in destructive colors.
            if (registered) {
                if (calendarItem?.action is CalendarItem.Action.TicketCongressusAction) {
                    ZMButton(
                        onClick = { onViewDetailsButtonClicked.invoke() },
                        modifier = Modifier.footerButton(),
                        colors = ZMButtonDefaults.buttonColors()
                    ) {
                        Text(text = stringResource(StringIds.viewDetails))
                    }
                } else {
                    ZMButton(
                        onClick = { onUnregisterButtonClicked.invoke() },
                        modifier = Modifier.footerButton(),
                        colors = ZMButtonDefaults.destructiveButtonColors()
                    ) {
                        Text(text = stringResource(StringIds.unregister))
                    }
                }
            } else {
                // The click passes the item current at click time, not the one at composition, and
                // does nothing if the item became null. The button is enabled by inviteVisible, so
                // an enrol action with no room or an invalid form shows it disabled.
                ZMButton(
                    onClick = {
                        calendarItem?.let { item ->
                            onFooterButtonClicked.invoke(item)
                        }
                    },
                    modifier = Modifier.footerButton(),
                    enabled = inviteVisible
                ) {
                    // The text falls back per action. An enrol action with a null form, null
                    // submit text or blank text such as "  " shows the enrol string. The URL
                    // action uses its text as given, even when blank.
                    val text = when (val action = calendarItem?.action) {
                        // Does not show any text.
                        CalendarItem.Action.StandardAction -> ""

                        is CalendarItem.Action.EnrolAction -> {
                            action.form?.submitButtonText?.let { buttonText ->
                                buttonText.takeIf { it.isNotBlank() }
                            } ?: stringResource(StringIds.enrol)
                        }

                        is CalendarItem.Action.EnrolCongressusAction -> {
                            action.buttonText.takeIf { it.isNotBlank() }
                                ?: stringResource(StringIds.enrol)
                        }

                        is CalendarItem.Action.TicketCongressusAction -> {
                            action.buttonText.takeIf { it.isNotBlank() }
                                ?: stringResource(StringIds.buyTicket)
                        }

                        is CalendarItem.Action.UrlAction -> {
                            action.buttonText
                        }

                        // These cases arise when the footer is hidden or animating out, so they
                        // show no text.
                        null -> {
                            ""
                        }
                    }
                    Text(
                        text = text,
                        style = AppTheme.typography.button
                    )
                }
            }
        }
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun renderTitleHeader() {
        // Nothing is drawn in the title header until an item is set.
        calendarItem?.let { item ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = AppDimens.horizontalPadding,
                        vertical = AppDimens.verticalPadding
                    ),
                verticalArrangement = Arrangement.spacedBy(AppDimens.verticalPadding)
            ) {

                // When the base class shows an image header, the status and category tags are
                // drawn by renderImageHeaderOverlay instead, so they appear in only one place.
                // Here the status tag comes first and is disabled.
                if (!showImageHeader && (item.enrollment != null || item.categoryText.isNotEmpty())) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        itemVerticalAlignment = Alignment.CenterVertically
                    ) {
                        item.enrollment?.let { enrolledStatus ->
                            if (enrolledStatus.enrollmentStatus.isNotEmpty()) {
                                EnrollmentStatusLabel(
                                    enrollmentStatus = enrolledStatus.enrollmentStatus,
                                    critical = enrolledStatus.enrollmentStatusCritical,
                                    showIcon = enrolledStatus.isEnrolled,
                                    enabled = false
                                )
                            }
                        }
                        if (item.categoryText.isNotEmpty()) {
                            ZMTag(item.categoryText, AppTheme.colors.primary, false)
                        }
                    }
                }

                // IntrinsicSize.Min sizes the row to its tallest child, the text column. The
                // accent bar's fillMaxHeight then spans exactly the title, date and optional
                // location lines.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // RoundedCornerShape(50) uses 50 percent corners, so the bar has pill-shaped
                    // ends at any height.
                    Box(
                        modifier = Modifier
                            .background(AppTheme.colors.accent, RoundedCornerShape(50))
                            .widthIn(min = 3.dp)
                            .fillMaxHeight()
                    )

                    Spacer(modifier = Modifier.width(12.dp))

                    // Takes all width left after the bar and spacer, so a long title stays within
                    // the row rather than widening it.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = item.title,
                            color = AppTheme.colors.textPrimary,
                            overflow = TextOverflow.Ellipsis,
                            style = AppTheme.typography.title,
                        )

                        Spacer(modifier = Modifier.height(6.dp))

                        // Date subtitle
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(Icons.date),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                colorFilter = ColorFilter.tint(AppTheme.colors.textSecondary)
                            )
                            Text(
                                text = item.displayDate,
                                color = AppTheme.colors.textSecondary,
                                style = AppTheme.typography.body,
                            )
                        }

                        // An empty location drops both the row and its 10 dp spacer.
                        if (item.location.isNotEmpty()) {
                            verticalSpacer(10.dp)
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Image(
                                    painter = painterResource(Icons.location),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    colorFilter = ColorFilter.tint(AppTheme.colors.textSecondary)
                                )
                                Text(
                                    text = item.location,
                                    color = AppTheme.colors.textSecondary,
                                    style = AppTheme.typography.body,
                                )
                            }
                        }
                    }
                }

                // A null count is treated as 0. The row shows if anyone is enrolled or if inviting
                // is allowed. For example, a count of 0 with inviting allowed still shows the
                // avatar strip next to the invite-first link.
                if ((item.enrollment?.enrolledCount ?: 0) > 0 ||
                    item.enrollment?.canInviteOtherMembers == true
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // List of enrolled users
                        Box(modifier = Modifier.weight(1f)) {
                            CalendarEnrolledUserImages(
                                Modifier
                                    .clip(AppTheme.shapes.rounded)
                                    .clickable { onEnrolledUsersClicked.invoke() },
                                item.enrollment?.enrolledCount,
                                item.enrollment?.enrolledUsersImageUrls ?: emptyList(),
                                size = 30.dp
                            )
                        }

                        if (item.enrollment?.canInviteOtherMembers == true) {
                            Row(
                                modifier = Modifier
                                    .clip(AppTheme.shapes.rounded)
                                    .clickable { onInviteButtonClicked.invoke() }
                                    .padding(3.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = if (item.enrollment?.enrolledCount == 0) {
                                        stringResource(StringIds.inviteFirst)
                                    } else stringResource(StringIds.invite),
                                    color = AppTheme.colors.accent,
                                    style = AppTheme.typography.link,
                                )
                                ZMIcon(
                                    Modifier.size(16.dp),
                                    Icons.chevronRight,
                                    AppTheme.colors.accent
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    override fun renderContentOverlay() {
        // Sheets and dialogs requested by the form handler are rendered here, over the page
        // content.
        FormViewModelSheets(formHandler)

        FormViewModelDialogs(formHandler)
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun renderImageHeaderOverlay(modifier: Modifier) {
        // Mirrors the condition of the tags row in renderTitleHeader. Which of the two places
        // shows the tags depends on showImageHeader there.
        if (calendarItem?.enrollment != null ||
            calendarItem?.categoryText?.isNotEmpty() == true
        ) {
            // The box fills the header and places the tags in its bottom-end corner with a 16 dp
            // inset.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentAlignment = Alignment.BottomEnd
            ) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    // Here the category comes before the status, and the status tag is enabled,
                    // unlike in the title header.
                    calendarItem?.categoryText?.let { eventType ->
                        if (eventType.isNotEmpty()) {
                            ZMTag(
                                eventType,
                                AppTheme.colors.primary
                            )
                        }
                    }
                    calendarItem?.enrollment?.let { enrolledStatus ->
                        if (enrolledStatus.enrollmentStatus.isNotEmpty()) {
                            EnrollmentStatusLabel(
                                enrollmentStatus = enrolledStatus.enrollmentStatus,
                                critical = enrolledStatus.enrollmentStatusCritical,
                                showIcon = enrolledStatus.isEnrolled,
                                enabled = true
                            )
                        }
                    }
                }

            }
        }
    }

    /**
     * Tag showing the enrollment status.
     */
    @Composable
    fun EnrollmentStatusLabel(
        enrollmentStatus: String,
        critical: Boolean,
        showIcon: Boolean,
        enabled: Boolean,
    ) {
        // Critical statuses get the error color as a solid background with onDestructive content.
        // Other statuses use a primary background at 15 percent alpha with full primary content,
        // which keeps the text readable.
        ZMTag(
            color = if (critical) {
                AppTheme.colors.error
            } else AppTheme.colors.primary.copy(alpha = 0.15f),
            enabled = enabled,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and text set no color of their own and take the one given to
                // withContentColor, so they always match the background choice.
                withContentColor(
                    if (critical) {
                        AppTheme.colors.onDestructive
                    } else AppTheme.colors.primary
                ) {
                    // The check icon appears only when showIcon is set, and both callers pass
                    // isEnrolled.
                    if (showIcon) {
                        ZMIcon(
                            Modifier.size(10.dp),
                            Icons.check
                        )
                    }
                    // One line with ellipsis stops a long status from making the tag taller than
                    // the tags beside it.
                    Text(
                        text = enrollmentStatus,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTheme.typography.tag
                    )
                }
            }
        }
    }
}
