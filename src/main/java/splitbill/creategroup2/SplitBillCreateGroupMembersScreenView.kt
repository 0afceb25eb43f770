/*
 * Hosts a Compose screen inside a view-based screen host, where the user picks members for a new
 * split-bill group. The init block builds a single tree: a top bar, a search field bound to the
 * picker view model's query flow, a list of selected-user chips and checkbox rows, and a footer
 * button, with the loader and alerts composed after them. Selection lives in UserPickerViewModel.
 * This class reads users and selectedUsers from it and calls toggleUser. The callers set the
 * Compose-state properties and the callback vars, and changes to the state properties recompose
 * the screen.
 */
package splitbill.creategroup2

import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.runtime.key
import app.ui.compose.NavigationBackButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellCheckbox
import app.ui.compose.ListCellWithDivider
import app.ui.compose.DefaultListCellTitleSubtitle
import app.ui.compose.LoaderOverlay
import app.ui.compose.DefaultListCellImage
import app.ui.compose.SearchTextField
import app.ui.compose.searchableListForViewModel
import app.ui.compose.topAppBar
import app.ui.compose.ZMAlert
import app.ui.compose.ZMButton
import app.ui.compose.ZMChip
import app.ui.compose.ZMLazyList
import app.ui.compose.withSearchViewModel
import app.core.AlertDialog
import app.core.AppConfig
import app.core.AppDimens
import app.compose.extensions.footerButton
import app.res.R
import ui.theme.provideTheme
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.alertFromHandler
import app.ui.compose.BackButton
import app.ui.compose.ClearFocusIfKeyboardCloses

class SplitBillCreateGroupMembersScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val listViewModel: UserPickerViewModel
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Drives the LoaderOverlay composed at the end of the tree.
     */
    var loadingInOverlay by mutableStateOf(false)
    /**
     * Shown through ZMAlert only while isVisible() returns true. When it is visible, it hides the
     * view model's dialog.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    /**
     * Holds the ids of users who are already in the group. Their rows show as checked but
     * disabled. They don't count toward the invite limit, because only selectedUsers is counted.
     */
    var alreadyInGroup by mutableStateOf(emptySet<String>())

    /**
     * Starts from the user settings. It is state, so assigning a new limit re-evaluates
     * inviteLimitReached and each row's enabled flag.
     */
    var inviteLimit by mutableIntStateOf(
        AppConfig.currentUserSettings.splitBill.groupMemberInviteLimit
    )

    /**
     * Read only when the header item composes. It is a plain property, so assigning it does not by
     * itself cause a recomposition.
     */
    var inviteLimitText: String = AppConfig.currentUserSettings.splitBill.groupMemberInviteLimitText

    /**
     * True once the number selected meets or passes the limit. For example, with a limit of 5 and
     * 5 selected, every unselected row becomes disabled.
     */
    private val inviteLimitReached by derivedStateOf {
        listViewModel.selectedUsers.size >= inviteLimit
    }

    /**
     * The button lambda reads this var at click time, so assigning it after init still takes
     * effect.
     */
    var onBackButtonClicked: () -> Unit = {}

    /**
     * Like the back callback, this is read at click time. It fires only when the footer is
     * enabled, which requires hasMembers.
     */
    var onSubmitButtonClicked: () -> Unit = {}

    /**
     * Enables the footer button once at least one user is selected.
     */
    private val hasMembers by derivedStateOf {
        listViewModel.selectedUsers.isNotEmpty()
    }

    init {
        // Makes the compose view fill its parent. This is set before the view goes to setupView.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.apply {
            setContent {
                provideTheme {
                    Column {
                        topAppBar(
                            title = { Text(stringResource(R.string.head_create_group)) },
                            navigationIcon = { BackButton(onClick = { onBackButtonClicked() }) }
                        )
                        ClearFocusIfKeyboardCloses()

                        // weight(1f) gives this column the height left over after the top bar and
                        // the Footer below it.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .weight(1f)
                                .background(AppTheme.colors.background)
                        ) {
                            SearchBar()
                            // Wraps the lazy list in the view model's searchable-list container.
                            searchableListForViewModel(
                                modifier = Modifier.fillMaxSize(),
                                listViewModel = listViewModel
                            ) {
                                LazyList()
                            }
                        }
                        Footer()
                    }
                    // Composed after the main column, so it sits later in the tree than the screen
                    // content.
                    LoaderOverlay(loadingInOverlay)
                    // The screen's own alert takes precedence over the view model's
                    if (alertHandler?.isVisible() == true) {
                        ZMAlert(alertHandler!!)
                    } else if (listViewModel.dialog?.isVisible == true) {
                        // The `!!` depends on the null-safe check on the line above, which reads
                        // dialog in the same composition.
                        alertFromHandler(listViewModel.dialog!!)
                    }
                }
            }
        }
    }

    @Composable
    private fun SearchBar() {
        // Collects the query flow as state. Typing writes straight into the flow's value, and the
        // new value comes back through this collection into the field.
        val searchQuery = listViewModel.searchResultsFlow.collectAsState()
        SearchTextField(
            modifier = Modifier
                .withSearchViewModel(listViewModel)
                .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
            placeholder = stringResource(R.string.contacts_search),
            value = searchQuery.value,
            onValueChange = { listViewModel.searchResultsFlow.value = it }
        )
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun LazyList() {
        val listState = rememberLazyListState()
        // Keyed on a toList() copy, so the remembered edge users are recomputed whenever the
        // list's contents change. With users [A, B, C], A is first and C is last. With a single
        // user, that user is both.
        val firstUser = remember(listViewModel.users.toList()) { listViewModel.users.firstOrNull() }
        val lastUser = remember(listViewModel.users.toList()) { listViewModel.users.lastOrNull() }
        ZMLazyList(
            contentPadding = WindowInsets.ime.union(WindowInsets.navigationBars).asPaddingValues(),
            lazyListState = listState,
            viewModel = listViewModel,
            itemsViews = {
                item {
                    // Chips and the limit text are the first lazy item, so they scroll with the
                    // rows.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppDimens.horizontalPadding)
                            .padding(bottom = AppDimens.verticalPadding)
                    ) {
                        // The chip row animates in when the first user is selected and out when
                        // the last one is removed.
                        AnimatedVisibility(visible = listViewModel.selectedUsers.isNotEmpty()) {
                            FlowRow(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = AppDimens.verticalPadding)
                                    .animateContentSize(),
                                verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                                horizontalArrangement = Arrangement.spacedBy(5.dp)
                            ) {
                                // key(user.id) ties each chip's composition to its user as the
                                // selection changes. Tapping a chip calls toggleUser, which
                                // deselects that user.
                                listViewModel.selectedUsers.forEach { user -> key(user.id) {
                                    ZMChip(title = user.displayName, onClick = {
                                        listViewModel.toggleUser(user)
                                    }) }
                                }
                            }
                        }
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = inviteLimitText,
                            style = AppTheme.typography.small,
                            color = AppTheme.colors.textSecondary,
                            fontStyle = FontStyle.Italic,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                items(listViewModel.users) { user ->
                    val alreadyMember by remember(user, alreadyInGroup) {
                        // Recomputed when this row's user or the alreadyInGroup set changes.
                        derivedStateOf { alreadyInGroup.contains(user.id) }
                    }
                    // Already-members show as checked even if they are not in selectedUsers. The
                    // remember keys include a copy of the selection, so toggling any user
                    // refreshes this value.
                    val isSelected = remember(user, listViewModel.selectedUsers.toList(), alreadyMember) {
                        listViewModel.isSelected(user) || alreadyMember
                    }
                    // A row is enabled when it is selected or the limit has not been reached,
                    // unless the user is already a member. Example: with a limit of 3 and 3
                    // selected, the selected rows stay enabled so they can be unchecked, the
                    // unselected rows are disabled, and already-members are disabled in every
                    // case.
                    val enabled = remember(
                        user,
                        listViewModel.selectedUsers.toList(),
                        inviteLimitReached,
                        isSelected,
                        alreadyMember
                    ) {
                        (isSelected || !inviteLimitReached) && !alreadyMember
                    }
                    // The first and last users get the top and bottom shadows, compared by
                    // equality with the remembered edge users.
                    ListCellWithDivider(showTopShadow = user == firstUser, showBottomShadow = user == lastUser) {
                        // Disabled rows ignore clicks and draw at 40% opacity. The checkbox
                        // receives the same enabled flag.
                        DefaultListCell(
                            modifier = Modifier
                                .clickable(enabled = enabled, onClick = { listViewModel.toggleUser(user) })
                                .alpha(if (enabled) 1.0f else 0.4f),
                            leading = { DefaultListCellImage(url = user.imageUrl, circle = true) },
                            middleContent = { DefaultListCellTitleSubtitle(title = user.displayName, subtitle = user.subtitle) },
                            trailing = { DefaultListCellCheckbox(checked = isSelected, enabled = enabled) }
                        )
                    }
                }
            },
            emptyContent = {}
        )
    }

    @Composable
    private fun Footer() {
        // Stays disabled until hasMembers is true.
        ZMButton(
            modifier = Modifier.footerButton(),
            enabled = hasMembers,
            onClick = { onSubmitButtonClicked() }
        ) {
            Text(stringResource(R.string.button_continue))
        }
    }
}
