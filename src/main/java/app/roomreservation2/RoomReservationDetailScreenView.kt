/*
 * Renders a room reservation's detail screen as a Compose UI hosted inside an Android view. The
 * screen has a top app bar, a pull-to-refresh scrolling body and a cancel button pinned at the
 * bottom; the body holds a summary panel and one section per form. Outside code drives it by
 * assigning the observable state properties, which recompose the content, and by assigning the
 * callback properties, which the UI calls on back, pull, terms-link and cancel actions. The three
 * form view models also get their sheets and dialogs composed alongside the screen. All content is
 * set once, in the constructor.
 */
package app.roomreservation2

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.compose.extensions.clearFocusOnClick
import app.compose.extensions.coloredShadow
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.formatLocalizedDate
import app.core.AlertHandler
import app.core.AppDimens
import app.forms.showFormFieldsView
import app.forms.FormViewModel
import app.rooms.RoomReservationItem
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.ZMButtonDefaults
import app.ui.compose.ZMLabeledCheckBox
import app.ui.compose.ZMButton
import app.ui.compose.FormViewModelSheets
import app.ui.compose.FormViewModelDialogs
import app.ui.compose.ListSectionHeader
import app.ui.compose.SingleLinkText
import app.ui.compose.alertFromHandler
import app.ui.compose.backButton
import app.compose.extensions.footerButton
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.topAppBar
import app.util.getStringResource
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import java.time.format.FormatStyle
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.LabeledCheckBox

/**
 * The three form view models come from the caller and are compared by equality in Form to choose
 * each section's title, so they should be distinct instances.
 */
class RoomReservationDetailScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandlerGeneral: FormViewModel,
    private val formHandlerActivity: FormViewModel,
    private val formHandlerRoom: FormViewModel,
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * While null, every summary value is blank, the status badge is empty and neither form
     * sections nor the terms checkbox appear; assigning a value recomposes all of these.
     */
    var reservationItem by mutableStateOf<RoomReservationItem?>(null)
    /**
     * Fed into the swipe-refresh state on each recomposition, so the spinner shows exactly while
     * this is true; nothing in this class clears it after onRefreshPulled runs.
     */
    var isRefreshing by mutableStateOf(false)
    /**
     * Drives the animated loader overlay composed after the main column.
     */
    var isLoadingInOverlay by mutableStateOf(false)
    /**
     * An alert is composed only while this is non-null and reports isVisible as true.
     */
    var alertHandler by mutableStateOf<AlertHandler?>(null)

    /**
     * Order here fixes the order of form sections on screen: general, then activity, then room.
     */
    val formHandlers: List<FormViewModel> = listOf(formHandlerGeneral, formHandlerActivity, formHandlerRoom)

    /**
     * Callbacks default to no-ops. The UI wraps each one in its own lambda that reads the property
     * at click time, so reassigning a callback later takes effect without recomposition.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onRefreshPulled: () -> Unit = {}
    var onTermsLinkClicked: () -> Unit = {}
    var onCancelButtonClicked: () -> Unit = {}

    init {
        // Match-parent in both directions so the hosted screen fills whatever container it is
        // added to.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)
        composeView.setContent {
            AppTheme {
                Column {
                    topAppBar(
                        title = { Text(text = stringResource(StringIds.roomReservationDetailTitle)) },
                        navigationIcon = {
                            backButton(
                                onClick = { onBackButtonClicked() },
                            )
                        },
                    )
                    // Weight 1 gives the refresh area all height left between the app bar and the
                    // footer, which keeps the footer at the bottom.
                    SwipeRefresh(
                        state = rememberSwipeRefreshState(isRefreshing),
                        onRefresh = { onRefreshPulled() },
                        modifier = Modifier.weight(1f),
                    ) {
                        // The scroll modifier sits inside SwipeRefresh so the pull gesture is
                        // detected when the content is scrolled to its top; clearFocusOnClick
                        // applies to the whole body.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .weight(1f)
                                .background(MaterialTheme.colors.background)
                                .verticalScroll(rememberScrollState())
                                .clearFocusOnClick(),
                        ) {
                            ContentView()
                        }
                    }
                    Footer()
                }
                AnimatedLoaderOverlay(isLoadingInOverlay)
                // Every form view model gets its sheets and dialogs composed here, even one whose
                // section is hidden for having no fields.
                formHandlers.forEach { FormViewModelSheets(it); FormViewModelDialogs(it) }
                if (alertHandler?.isVisible == true) {
                    // alertHandler is a delegated property and can't be smart-cast, so the
                    // non-null check above is repeated with !!.
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    @Composable
    private fun ContentView() {
        // The summary panel comes first, then the form sections, in one scrolling column.
        TopPanel()
        Form()
    }

    @Composable
    private fun TopPanel() {
        // Light colored shadow and surface background set the panel apart from the form area
        // below.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .coloredShadow(alpha = 0.05f, borderRadius = 2.dp, shadowRadius = 10.dp)
                .background(MaterialTheme.colors.surface),
        ) {
            TopPanelRow(
                label = stringResource(StringIds.activityLabel),
                value = reservationItem?.activityTitle ?: "",
            )
            TopPanelRow(
                label = stringResource(StringIds.roomLabel),
                value = reservationItem?.roomTitle ?: "",
            )
            // The date is reduced to its calendar day and formatted in the FULL localized style;
            // any null step yields an empty value.
            TopPanelRow(
                label = stringResource(StringIds.dateLabel),
                value = reservationItem?.date?.toLocalDate()?.formatLocalizedDate(FormatStyle.FULL) ?: "",
            )
            TopPanelRow(
                label = stringResource(StringIds.timeLabel),
                value = reservationItem?.displayTime ?: "",
            )
            // The status row uses the slot overload so it can show a colored badge instead of
            // plain text; it is the last row, so it hides its divider.
            TopPanelRow(
                label = stringResource(StringIds.statusLabel),
                content = {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // Each known status maps to its own text and theme color; the null branch
                        // leaves the badge empty while no reservation is loaded.
                        when (reservationItem?.status) {
                            RoomReservationItem.ReservationStatus.PENDING -> TopPanelRowLabel(
                                text = stringResource(StringIds.statusPending),
                                color = AppTheme.colors.warning,
                            )
                            RoomReservationItem.ReservationStatus.APPROVED -> TopPanelRowLabel(
                                text = stringResource(StringIds.statusApproved),
                                color = AppTheme.colors.approve,
                            )
                            RoomReservationItem.ReservationStatus.REJECTED -> TopPanelRowLabel(
                                text = stringResource(StringIds.statusRejected),
                                color = AppTheme.colors.error,
                            )
                            null -> Unit
                        }
                    }
                },
                showDivider = false,
            )
        }
    }

    /**
     * Plain-text overload: the value is right-aligned, limited to one line with an ellipsis, and
     * weighted to take whatever width the bold label leaves.
     */
    @Composable
    private fun TopPanelRow(
        label: String,
        value: String,
        extra: String? = null,
        showDivider: Boolean = true,
    ) {
        TopPanelRow(
            label = label,
            content = {
                Text(
                    text = value,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.body1.copy(),
                )
            },
            extra = extra,
            showDivider = showDivider,
        )
    }

    /**
     * Slot overload used by both kinds of row. content runs in RowScope so it can use weight; the
     * optional extra caption goes under the row, and a divider follows unless showDivider is
     * false.
     */
    @Composable
    private fun TopPanelRow(
        label: String,
        content: @Composable RowScope.() -> Unit,
        extra: String? = null,
        showDivider: Boolean = true,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppDimens.spacing, vertical = AppDimens.spacing),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
                    )
                    Spacer(modifier = Modifier.width(AppDimens.spacing))
                    content()
                }

                extra?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.caption.copy(),
                    )
                }
            }

            if (showDivider) {
                Divider(color = AppTheme.colors.divider)
            }
        }
    }

    /**
     * The clip comes before the background so the color fills the rounded tag shape; the padding
     * comes after it, so the colored area surrounds the text.
     */
    @Composable
    fun TopPanelRowLabel(
        text: String,
        color: Color = AppTheme.colors.labelBackground,
    ) {
        Box(
            modifier = Modifier
                .clip(AppTheme.shapes.tag)
                .wrapContentSize()
                .background(color)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Text(
                text = text,
                color = AppTheme.colors.onLabel,
                maxLines = 1,
                style = AppTheme.typography.label,
            )
        }
    }

    @Composable
    private fun Form() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = AppDimens.sectionSpacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Form sections appear only when the reservation carries a form, and then only for
            // view models that currently have at least one field.
            if (reservationItem?.form != null) {
                // Only forms that actually have fields get a section
                val visibleFormHandlers = formHandlers.filter { it.getFields().isNotEmpty() }
                visibleFormHandlers.forEach { formHandler ->
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The title is chosen by matching the handler against the three
                        // constructor arguments; a handler matching none gets a null id and an
                        // empty title.
                        val titleResId = when (formHandler) {
                            formHandlerGeneral -> StringIds.formGeneralTitle
                            formHandlerActivity -> StringIds.formActivityTitle
                            formHandlerRoom -> StringIds.formRoomTitle
                            else -> null
                        }
                        ListSectionHeader(
                            title = titleResId?.let { stringResource(it) } ?: "",
                            padding = if (formHandler == visibleFormHandlers.first()) 0.dp else 30.dp,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        showFormFieldsView(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = AppDimens.spacing),
                            formHandler,
                        )
                    }
                }
            }

            val form = reservationItem?.form
            // The terms checkbox depends only on the form's showTermsCheckbox flag, not on whether
            // any section is visible.
            if (form != null && form.showTermsCheckbox) {
                // Shown checked and disabled with a no-op change handler, so it only displays the
                // terms. The label inserts the link string into the terms text, and SingleLinkText
                // makes the matching part call onTermsLinkClicked. Both strings are remembered, so
                // they are computed once per time the label enters composition.
                LabeledCheckBox(
                    checked = true,
                    onCheckedChange = { },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppDimens.spacing)
                        .padding(top = 10.dp),
                    enabled = false,
                    labelContent = {
                        val linkText = remember { getStringResource(context, StringIds.termsLink) }
                        val termsText = remember { context.getString(StringIds.termsText, linkText) }
                        SingleLinkText(
                            text = termsText,
                            matchingText = linkText,
                            onClick = { onTermsLinkClicked() },
                        )
                    },
                )
            }
        }
    }

    @Composable
    private fun Footer() {
        // The cancel button uses destructive colors and is shown whatever the reservation's
        // status, including while none is loaded.
        ZMButton(
            onClick = { onCancelButtonClicked() },
            modifier = Modifier.footerButton(),
            colors = ZMButtonDefaults.destructiveButtonColors(),
        ) {
            Text(text = stringResource(StringIds.cancelReservation))
        }
    }
}
