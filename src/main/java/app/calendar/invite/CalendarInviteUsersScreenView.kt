/*
 * Builds the Compose screen for picking users to invite to a calendar item, hosted in an Android
 * view. It shows a search field, a row of chips for the current picks, a sectioned checkbox list
 * and a submit button. The selection, the query, the list entries and the list's dialog all live
 * in the InviteUserList passed in. The screen only reads them and sends taps back through
 * toggleSelection. The owner drives the screen through loadingInOverlay, alertHandler and the two
 * click callbacks, which should be set before the user can tap.
 */
package app.calendar.invite

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.calendar2.CalendarItem
import app.core.AlertDialog
import app.core.AppDimens
import app.ui.compose.AnimatedItemList
import app.ui.compose.NavigationBackButton
import app.ui.compose.ClearFocusIfKeyboardCloses
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellWithDivider
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellCheckbox
import app.ui.compose.DefaultListCellTitleSubtitle
import app.ui.compose.ListSectionHeader
import app.ui.compose.LoaderOverlay
import app.ui.compose.SearchTextField
import app.ui.compose.searchableList
import app.ui.compose.KeyedListAdapter
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.ZMAlert
import app.ui.compose.ZMButton
import app.ui.compose.ZMChip
import app.ui.compose.ZMLazyList
import app.ui.compose.withSearch
import app.compose.extensions.clearFocusOnClick
import app.compose.extensions.footerButton
import app.compose.extensions.listContentPadding
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.alertFromHandler
import app.ui.compose.BackButton

/**
 * Hosts its content in the inherited composeView, which gets its content once in init.
 * calendarItem is read only to fix the invite limit.
 */
@OptIn(ExperimentalLayoutApi::class)
class CalendarInviteUsersScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    calendarItem: CalendarItem,
    val listViewModel: InviteUserList
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Compose state, so setting it from outside recomposes the screen and shows or hides
     * AnimatedLoaderOverlay.
     */
    var loadingInOverlay by mutableStateOf(false)
    /**
     * Shown only while isVisible() returns true, and then it takes precedence over
     * listViewModel.dialog.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    /**
     * Plain properties rather than state: the click lambdas call them at tap time, so reassigning
     * them takes effect without recomposition.
     */
    var onBackButtonClicked: () -> Unit = { }
    var onSubmitButtonClicked: () -> Unit = { }

    // Cached derived state
    private val sectionHeadersVisible by derivedStateOf {
        (listViewModel.items.firstOrNull() as? CalendarInvitableUserSummary)?.isFollowing == true
    }
    /**
     * Read once at construction; it falls back to 15 when enrollmentInfo or maxInviteCount is
     * null, so later changes to calendarItem are not picked up.
     */
    private val inviteLimit = calendarItem.enrollmentInfo?.maxInviteCount ?: 15
    /**
     * Uses >= so the limit counts as reached at exactly the limit. With a limit of 15, the 15th
     * pick sets it true and every unchecked, uninvited row becomes disabled.
     */
    private val inviteLimitReached by derivedStateOf {
        listViewModel.selectedUsers.size >= inviteLimit
    }
    /**
     * Keeps the footer button disabled while nothing is picked.
     */
    private val submitButtonEnabled by derivedStateOf {
        listViewModel.selectedUsers.isNotEmpty()
    }

    init {
        // Fills the parent in both directions so the column below can split the height between
        // list and footer.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        // Content is set a single time; every later change reaches the UI only through the state
        // objects read inside it.
        composeView.setContent {
            ClearFocusIfKeyboardCloses()
            provideTheme {
                // A tap anywhere on the column outside consuming children clears focus, which
                // dismisses the search field's keyboard focus.
                Column(modifier = Modifier.clearFocusOnClick()) {
                    topAppBarAndStatusBar(
                        title = { Text(text = stringResource(StringIds.invite_users)) },
                        navigationIcon = { BackButton(onClick = { onBackButtonClicked() }) }
                    )

                    SearchBar()

                    // weight(1f) gives the list all the height left after the app bar, search bar
                    // and footer, which keeps the footer pinned to the bottom.
                    searchableList(
                        modifier = Modifier.fillMaxWidth().weight(1.0f),
                        search = listViewModel.searchField
                    ) {
                        ZMLazyList(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(AppTheme.colors.background),
                            contentPadding = listContentPadding(),
                            viewModel = listViewModel,
                            itemsViews = {
                                item {
                                    // A leading list item, so the chip row and limit text scroll
                                    // away with the list instead of staying fixed.
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = AppDimens.horizontalPadding)
                                            .padding(bottom = AppDimens.verticalPadding)
                                    ) {
                                        // Collapses the chip row entirely when there are no picks,
                                        // so no empty padding is left.
                                        AnimatedVisibility(visible = listViewModel.selectedUsers.isNotEmpty()) {
                                            FlowRow(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(bottom = AppDimens.verticalPadding)
                                                    .animateContentSize(),
                                                verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                                                horizontalArrangement = Arrangement.spacedBy(5.dp)
                                            ) {
                                                // Keys chips by userSummary.id and casts in both
                                                // lambdas, so selectedUsers must hold only
                                                // CalendarInvitableUserSummary values. Tapping a
                                                // chip toggles that user off again.
                                                AnimatedItemList(listViewModel.selectedUsers, {
                                                    (it as CalendarInvitableUserSummary).userSummary.id
                                                }) { selected ->
                                                    ZMChip(
                                                        title = (selected as CalendarInvitableUserSummary).userSummary.displayName,
                                                        onClick = { listViewModel.toggleSelection(selected) }
                                                    )
                                                }
                                            }
                                        }

                                        // Formats the same inviteLimit used for the disabling
                                        // rule, so the text and the behaviour agree, e.g. "up to
                                        // 15" with the default.
                                        Text(
                                            modifier = Modifier.fillMaxWidth(),
                                            text = stringResource(StringIds.select_users_up_to, inviteLimit),
                                            style = AppTheme.typography.headline,
                                            color = AppTheme.colors.subtitle,
                                            fontStyle = FontStyle.Italic,
                                            textAlign = TextAlign.Center
                                        )
                                    }
                                }

                                items(listViewModel.items2) { entry ->
                                    when (entry) {
                                        is KeyedListAdapter.HeaderItem -> {
                                            // sectionHeadersVisible is true only when the first
                                            // entry of items (not items2) is a
                                            // CalendarInvitableUserSummary with isFollowing true.
                                            // Otherwise header entries render nothing, though they
                                            // still occupy a list slot.
                                            if (sectionHeadersVisible) {
                                                ListSectionHeader(title = entry.title)
                                            }
                                        }
                                        is KeyedListAdapter.SelectionItem -> {
                                            // Every selection entry is expected to wrap a
                                            // CalendarInvitableUserSummary; any other type fails
                                            // the cast.
                                            val value = entry.value as CalendarInvitableUserSummary
                                            // Top and bottom shadows depend on the row's position
                                            // in its section, so the first and last rows frame
                                            // each group.
                                            ListCellWithDivider(showTopShadow = entry.isFirstInSection, showBottomShadow = entry.isLastInSection) {
                                                // selectedIds marks users who already hold an
                                                // invite. The remember key is the selectedIds
                                                // reference, and derivedStateOf re-reads contains()
                                                // when that set is state.
                                                val isInvited by remember(entry, listViewModel.selectedIds) {
                                                    derivedStateOf {
                                                        listViewModel.selectedIds.contains(value.userSummary.id)
                                                    }
                                                }
                                                // An already-invited user shows as checked even when
                                                // absent from selectedUsers. The remember keys make
                                                // the value recompute when the entry, the
                                                // selectedUsers reference or isInvited changes.
                                                val isChecked = remember(entry, listViewModel.selectedUsers, isInvited) {
                                                    listViewModel.isSelected(value) || isInvited
                                                }
                                                // Already invited users, and unchecked users once the limit is reached, can't be toggled
                                                val isEnabled = !(!isChecked && inviteLimitReached || isInvited)

                                                // Worked cases for isEnabled with a limit of 3 and 3
                                                // picks: a picked row stays enabled so it can be
                                                // unpicked; an unpicked row is disabled at 0.4
                                                // alpha; an invited row is disabled whatever the
                                                // count. The same flag blocks the click and greys
                                                // the checkbox.
                                                DefaultListCell(
                                                    modifier = Modifier.alpha(if (isEnabled) 1.0f else 0.4f),
                                                    onClick = { listViewModel.toggleSelection(value) },
                                                    clickable = isEnabled,
                                                    leading = {
                                                        DefaultListCellImage(url = value.userSummary.imageUrl, circle = true)
                                                    },
                                                    middleContent = {
                                                        DefaultListCellTitleSubtitle(
                                                            Modifier.weight(1.0f),
                                                            value.userSummary.displayName,
                                                            value.userSummary.subtitle
                                                        )
                                                    },
                                                    trailing = {
                                                        DefaultListCellCheckbox(checked = isChecked, enabled = isEnabled)
                                                    }
                                                )
                                            }
                                        }
                                        else -> {}
                                    }
                                }
                            }
                        )
                    }

                    // Drawn after the list inside the column, so it always sits below the list's
                    // weighted area.
                    Footer()
                }

                // Placed after the column within the theme, so the overlay covers the whole
                // screen, including the app bar and footer.
                AnimatedLoaderOverlay(loadingInOverlay)

                // Handle alerts
                if (alertHandler?.isVisible() == true) {
                    // The !! relies on alertHandler not changing between the visibility check and
                    // this read within the same composition.
                    ZMAlert(alertHandler!!)
                } else if (listViewModel.dialog?.isVisible == true) {
                    // The list's own dialog appears only when no screen-level alert is visible, so
                    // two dialogs never stack.
                    alertFromHandler(listViewModel.dialog!!)
                }
            }
        }
    }

    /**
     * Collects queryState as Compose state so typing recomposes the field. Each change is written
     * straight back to that flow's value, which is what searchableList and withSearch observe.
     */
    @Composable
    private fun SearchBar() {
        val searchValue = listViewModel.searchField.queryState.collectAsState()
        SearchTextField(
            modifier = Modifier
                .withSearch(listViewModel.searchField)
                .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
            placeholder = stringResource(StringIds.search_hint),
            value = searchValue.value,
            onValueChange = { listViewModel.searchField.queryState.value = it }
        )
    }

    /**
     * The button is enabled only while at least one user is picked. Its label comes from
     * StringIds.yes, and a tap forwards to whatever onSubmitButtonClicked holds at that moment.
     */
    @Composable
    private fun Footer() {
        ZMButton(
            modifier = Modifier.footerButton(),
            enabled = submitButtonEnabled,
            onClick = { onSubmitButtonClicked() }
        ) {
            Text(
                text = stringResource(StringIds.yes),
                style = AppTheme.typography.button
            )
        }
    }
}
