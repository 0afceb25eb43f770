/*
 * Builds a month-overview reservation screen: a calendar at the top colours each day by
 * availability, and a list below shows the room blocks for the chosen day, with preferred rooms
 * first and then the other rooms. The host code feeds data in through the snapshot-backed fields
 * (days, blocks, preferenceRoomBlocks, the refresh flags, hasRoomPreference and alertHandler), and
 * Compose redraws when they change. User actions go back out through the callback vars
 * onDayClicked, onMonthChanged, onBlockClicked and onBackButtonClicked. These are read when each
 * event fires, so they can be assigned after construction. The content is set once in init and
 * reads the calendar range fields, which are fixed when the object is built.
 */
package app.reservation

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.LifecycleOwner
import app.R
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.coloredShadow
import app.compose.extensions.conditional
import app.compose.extensions.roundedCorners
import app.core.AlertDialog
import app.core.AppDimens
import app.rooms.RoomStatus
import app.rooms.SlotAvailability
import app.screens.ScreenView
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.ui.compose.alertFromHandler
import app.ui.compose.EmptyText
import app.ui.compose.backButton
import app.ui.compose.selectableCalendar
import app.ui.compose.topAppBar
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import io.github.boguszpawlowski.composecalendar.CalendarState
import io.github.boguszpawlowski.composecalendar.header.MonthState
import io.github.boguszpawlowski.composecalendar.selection.DynamicSelectionState
import io.github.boguszpawlowski.composecalendar.selection.SelectionMode
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset

/**
 * The context and lifecycle owner go to ComposeHostScreen, which supplies the composeView that
 * init configures and fills.
 */
class RoomReservationMonthOverviewScreenView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(
    context,
    lifecycleOwner
) {

    @Composable
    private fun ContentView() {
        // The list below takes all the height the calendar leaves, through weight(1f). The
        // calendar's zIndex of 1 is higher than the list's 0.9, so it is drawn on top and its
        // shadow stays visible over the list rows.
        Column(Modifier.fillMaxSize()) {
            TopCalendar(
                Modifier
                    .fillMaxWidth()
                    .coloredShadow(alpha = 0.1f, offsetY = 2.dp, blurRadius = 12.dp)
                    .background(AppTheme.colors.background)
                    .zIndex(1f)
            )
            BottomList(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .zIndex(0.9f)
            )
        }
    }

    @Composable
    private fun BottomList(modifier: Modifier) {
        // SwipeRefresh only acts as a loading indicator here: swiping is disabled and onRefresh
        // does nothing, so the spinner follows isRefreshingBlocks and the user cannot start a
        // refresh.
        SwipeRefresh(
            state = rememberSwipeRefreshState(isRefreshingBlocks),
            onRefresh = {},
            modifier = modifier,
            swipeEnabled = false,
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = WindowInsets.navigationBars.asPaddingValues(),
            ) {
                // Preferred-room rows form their own group: the first row has rounded top corners
                // and the last preferred row has rounded bottom corners, closing the group before
                // the header.
                items(preferenceRoomBlocks.size) { index ->
                    val block = preferenceRoomBlocks[index]
                    BlockListCell(
                        block = block,
                        isFirst = index == 0,
                        isLast = index == preferenceRoomBlocks.lastIndex,
                        onClick = {
                            onBlockClicked(block)
                        }
                    )
                }
                // The "other rooms" header appears only when there are other blocks and the user
                // has a room preference. The spacer is added only when a preferred group sits
                // above it, so with no preferred blocks the header starts the list with no gap.
                if (blocks.isNotEmpty() && hasRoomPreference) {
                    item {
                        if (preferenceRoomBlocks.isNotEmpty()) {
                            Spacer(Modifier.height(20.dp))
                        }
                        BlockListHeader(stringResource(R.string.room_reservation_other_rooms))
                    }
                }
                items(blocks.size) { index ->
                    val block = blocks[index]
                    BlockListCell(
                        block = block,
                        // Only the very first row of the whole list gets rounded top corners
                        isFirst = preferenceRoomBlocks.isEmpty() && index == 0,
                        isLast = index == blocks.lastIndex,
                        onClick = {
                            onBlockClicked(block)
                        }
                    )
                }
            }
            // The centred empty message shows only after loading ends and both lists are empty.
            // Its text depends on the calendar selection: with no day selected it asks the user to
            // pick a date, and with a day selected it says no rooms are available.
            if (preferenceRoomBlocks.isEmpty() && blocks.isEmpty() && !isRefreshingBlocks) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyText(
                        Modifier.fillMaxWidth(),
                        stringResource(
                            if (calendarState.selectionState.selection.isEmpty()) {
                                R.string.room_reservation_select_date
                            } else {
                                R.string.room_reservation_no_rooms_available
                            }
                        )
                    )
                }
            }
        }
    }

    @Composable
    private fun TopBar() = topAppBar(
        title = {},
        navigationIcon = {
            backButton {
                onBackButtonClicked()
            }
        }
    )

    /**
     * Draws one room block as a white row with the title, the time and a status on the right. Only
     * AVAILABLE blocks respond to taps. Others are dimmed to 30% opacity and their click is
     * disabled, so onBlockClicked never receives them.
     */
    @Composable
    fun BlockListCell(
        block: RoomStatus,
        isFirst: Boolean = false,
        isLast: Boolean = false,
        onClick: () -> Unit = {}
    ) {
        val isAvailable = block.level == RoomStatus.Level.AVAILABLE
        Column(
            Modifier
                .fillMaxWidth()
                .conditional(isFirst) { roundedCorners(VerticalAlignment.TOP) }
                .conditional(isLast) { roundedCorners(VerticalAlignment.BOTTOM) }
                .background(Color.White)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = isAvailable) { onClick() }
                    .alpha(if (isAvailable) 1f else 0.3f)
                    .padding(AppDimens.defaultPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted column takes the width left after the status, so long titles are
                // ellipsised instead of pushing the status off the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        block.roomTitle,
                        color = AppTheme.colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        style = AppTheme.typography.cardTitle,
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        block.time,
                        color = AppTheme.colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTheme.typography.body,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // An available room shows a tinted icon, and the other levels show text. When the
                // block has no statusText, a default occupied or unavailable label is used.
                when (block.level) {
                    RoomStatus.Level.AVAILABLE -> Image(
                        painterResource(R.drawable.ic_room_available),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(AppTheme.colors.accent),
                    )

                    RoomStatus.Level.OCCUPIED -> Text(
                        block.statusText ?: stringResource(R.string.room_reservation_occupied),
                        Modifier.weight(1f),
                        color = AppTheme.colors.textPrimary,
                        textAlign = TextAlign.End,
                        style = AppTheme.typography.body,
                    )

                    RoomStatus.Level.UNAVAILABLE -> Text(
                        block.statusText ?: stringResource(R.string.room_reservation_unavailable),
                        Modifier.weight(1f),
                        color = AppTheme.colors.textPrimary,
                        textAlign = TextAlign.End,
                        style = AppTheme.typography.body,
                    )
                }
            }
            // The divider sits between rows and not below the last row of a group, so it does not
            // cross the rounded bottom edge. Its start indent matches the row padding, so it lines
            // up with the text.
            if (!isLast) {
                Divider(color = AppTheme.colors.divider, startIndent = AppDimens.defaultPadding)
            }
        }
    }

    @Composable
    fun BlockListHeader(text: String) {
        // IntrinsicSize.Min gives the row the height of its tallest child, which lets the 3dp
        // accent bar fill its height and match the header text.
        Row(
            Modifier
                .height(IntrinsicSize.Min)
                .padding(horizontal = AppDimens.defaultPadding)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .background(AppTheme.colors.accent, RoundedCornerShape(50))
                    .width(3.dp)
                    .fillMaxHeight()
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text,
                Modifier.fillMaxWidth(),
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.sectionTitle,
            )
        }
    }

    @Composable
    private fun TopCalendar(modifier: Modifier) = selectableCalendar(
        modifier = modifier,
        calendarState = calendarState,
        minDateTime = calendarStartDate,
        maxDateTime = calendarEndDate,
        colorOf = { date ->
            val list = days.toList()
            val day = remember(list, date) {
                // Days are matched by the epoch second of the date's UTC midnight, so the keys of
                // consecutive days differ by 86400. The timestamps in days must use the same
                // UTC-midnight convention, or no day will match.
                days.firstOrNull { it.timestamp == date.atStartOfDay(ZoneOffset.UTC).toEpochSecond() }
            }
            when (day?.availability) {
                SlotAvailability.Availability.AVAILABLE -> AppTheme.colors.calendarAvailable
                SlotAvailability.Availability.BUSY -> AppTheme.colors.calendarBusy
                SlotAvailability.Availability.OCCUPIED -> AppTheme.colors.calendarOccupied
                else -> AppTheme.colors.calendarGray
            }
        },
        onDayClicked = {
            onDayClicked(it)
        },
        isRefreshing = isRefreshingCalendar,
    )

    /**
     * The callbacks default to no-ops, so events before the host assigns them are ignored.
     */
    var onDayClicked: (date: LocalDate) -> Unit = {
    }

    var onMonthChanged: (month: YearMonth) -> Unit = {
    }

    var onBlockClicked: (clickedBlock: RoomStatus) -> Unit = {

    }

    var onBackButtonClicked: () -> Unit = {

    }

    /**
     * The calendar runs from today to the end of the month one year later. So the first month is
     * the current month, the last month is twelve months on, and thirteen months can be paged.
     */
    val calendarStartDate: LocalDate = LocalDate.now()
    val calendarEndDate: LocalDate = YearMonth.from(calendarStartDate.plusYears(1)).atEndOfMonth()
    val calendarFirstMonth: YearMonth = YearMonth.from(calendarStartDate)
    val calendarLastMonth: YearMonth = YearMonth.from(calendarEndDate)
    /**
     * Single selection starts empty, which is why the empty list first shows the pick-a-date
     * message.
     */
    val calendarState = CalendarState(
        MonthState(calendarFirstMonth, calendarFirstMonth, calendarLastMonth), DynamicSelectionState(
            selection = emptyList(),
            selectionMode = SelectionMode.Single
        )
    )
    /**
     * The host is expected to change the contents of these snapshot lists. The calendar colours
     * and the list rows recompose from those changes.
     */
    var days: SnapshotStateList<SlotAvailability> = mutableStateListOf()
    var isRefreshingCalendar by mutableStateOf(false)

    var preferenceRoomBlocks: SnapshotStateList<RoomStatus> = mutableStateListOf()
    var blocks: SnapshotStateList<RoomStatus> = mutableStateListOf()
    var isRefreshingBlocks by mutableStateOf(false)
    var hasRoomPreference by mutableStateOf(false)

    /**
     * An alert is drawn only while a handler is set and reports that it is showing.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)

    init {
        // MATCH_PARENT in both directions makes the Compose view fill the parent it is added to.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.setContent {
            // Report the visible month whenever the calendar is paged
            val currentMonth = calendarState.monthState.currentMonth
            // Keyed on the visible month, the effect runs once on first composition, reporting the
            // starting month, and again after each page change.
            LaunchedEffect(currentMonth) {
                onMonthChanged(calendarState.monthState.currentMonth)
            }

            AppTheme {
                Column(
                    Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.background)
                ) {
                    TopBar()
                    ContentView()
                }
                // The dialog is placed outside the Column, inside the theme, so it overlays the
                // whole screen instead of taking a slot in the layout.
                if (alertHandler?.isShowing == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }
}
