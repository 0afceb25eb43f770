/*
 * Shows a search screen built in Compose inside the host screen's composeView: a back button, an
 * auto-focused query field, a status area and a result list. Typing writes each TextFieldValue
 * into queryState, and searchTextFlow turns that into text changes that a caller can collect
 * through getSearchTextFlow. The caller pushes outcomes back through the setters for results,
 * refreshing, empty-text and alert state. Each of these is Compose state read during composition,
 * so setting it redraws the affected part. Click handlers sit in plain fields that are read only
 * when a click happens, so they can be set after construction.
 */
package app.search

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.calendar2.CalendarItem
import calendar.list.CalendarListItemCell
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.ui.compose.alertFromHandler
import app.ui.compose.NavigationBackButton
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import app.ui.compose.EmptyText
import app.ui.compose.SearchTextField
import app.ui.compose.topAppBar
import app.core.AlertDialog
import app.core.AppDimens
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.conditional
import app.compose.extensions.roundedCorners
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.BackButton

/**
 * Compose-based Search screen view.
 *
 * Uses Jetpack Compose instead of Android Views.
 * Extends BaseScreenView which manages a ComposeView internally.
 */
class SearchScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {

    companion object {
        /**
         * Threshold for the two status texts: while there are no results, "a" (length 1) keeps the
         * hint visible and "ab" (length 2) hides it.
         */
        private const val MIN_QUERY_LENGTH = 2
    }

    // --- State variables as Compose state declarations ---
    private var queryState: MutableStateFlow<TextFieldValue> = MutableStateFlow(TextFieldValue(""))

    // Emits the query text only when it changes, skipping the initial value
    private var searchTextFlow: Flow<String> = queryState
        .distinctUntilChanged { old, new ->
            old.text.contentEquals(new.text)
        }
        .drop(1)
        .map { it.text }

    /**
     * Alert shown over the screen, with null meaning none; held as Compose state so
     * setAlertHandler recomposes the content.
     */
    private val alertHandlerState: MutableState<AlertDialog?> = mutableStateOf(null)

    /**
     * Renames the JVM accessors generated for this delegated property so they don't clash with the
     * explicit getSearchResults and setSearchResults methods. Replacing the list through the
     * setter and mutating the SnapshotStateList in place both trigger recomposition.
     */
    @get:JvmName("searchResultsState") @set:JvmName("searchResultsState")
    private var searchResults: SnapshotStateList<SearchItem> by mutableStateOf<SnapshotStateList<SearchItem>>(mutableStateListOf())

    /**
     * Drives the SwipeRefresh indicator and hides the no-results text while true.
     */
    private val refreshingState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * The no-results text appears only when this is true, refreshing is false and the query has at
     * least MIN_QUERY_LENGTH characters.
     */
    private val showEmptyTextState: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Defaults are no-ops, so clicks do nothing until a handler is set. The content lambdas read
     * these fields at click time, so a later setter call takes effect without any recomposition.
     */
    private var onBackButtonClicked: () -> Unit = {}
    private var onItemClick: (SearchItem) -> Unit = {}

    /**
     * Builds the whole Compose tree once, at construction; later changes reach it only through the
     * state fields above.
     */
    init {
        composeView.apply {
            // Fills the parent in both directions so that the Column's fillMaxSize has space to
            // fill.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.MATCH_PARENT,
                ViewGroup.MarginLayoutParams.MATCH_PARENT
            )
        }

        setupView(composeView)

        composeView.setContent {
            provideTheme {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The title is empty, so the bar shows only the back button, which invokes
                    // whatever onBackButtonClicked holds at the moment of the click.
                    topAppBar(
                        title = {},
                        navigationIcon = {
                            BackButton(
                                onClick = { onBackButtonClicked() }
                            )
                        }
                    )

                    // Collects the full TextFieldValue, not searchTextFlow, so this scope also
                    // recomposes on cursor or selection moves.
                    val query by queryState.collectAsState()

                    // Writes the whole TextFieldValue back so the selection survives.
                    // searchTextFlow then drops any change that leaves the text the same.
                    SearchTextField(
                        modifier = Modifier.padding(
                            horizontal = AppDimens.horizontalPadding,
                            vertical = AppDimens.verticalPadding
                        ),
                        value = query,
                        onValueChange = { queryState.value = it },
                        autoFocus = true
                    )

                    // Swipe is disabled and onRefresh does nothing, so this only shows a loading
                    // indicator. Calling isRefreshing() here reads state, so the indicator follows
                    // refreshingState.
                    SwipeRefresh(
                        state = rememberSwipeRefreshState(isRefreshing()),
                        onRefresh = {},
                        modifier = Modifier.fillMaxSize(),
                        swipeEnabled = false
                    ) {
                        // Show hint or no-results text
                        AnimatedVisibility(
                            visible = query.text.length < MIN_QUERY_LENGTH && searchResults.isEmpty(),
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            // The hint needs both a short query and an empty list, so results that
                            // are already shown stay visible even after the query is shortened.
                            EmptyText(
                                modifier = Modifier.fillMaxWidth(),
                                text = stringResource(id = StringIds.searchHint),
                                style = AppTheme.typography.body.copy(fontStyle = FontStyle.Italic)
                            )
                        }

                        AnimatedVisibility(
                            visible = getShowEmptyTextView() && !isRefreshing(),
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            // Keeps the no-results text away from queries that are too short; with
                            // a one-character query this block renders nothing.
                            if (query.text.length >= MIN_QUERY_LENGTH) {
                                EmptyText(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = stringResource(id = StringIds.searchNoResults)
                                )
                            }
                        }

                        // Animated results area
                        AnimatedVisibility(
                            visible = searchResults.isNotEmpty()
                        ) {
                            // Shown whenever the list is non-empty, whatever the query length or
                            // refreshing state.
                            renderResultsList()
                        }
                    }
                }

                val alertHandler = getAlertHandler()
                // Shown only when an alert is set and its isVisible flag is true. Both reads go
                // through state, so setAlertHandler can show or clear the alert.
                if (alertHandler != null && alertHandler.isVisible) {
                    alertFromHandler(getAlertHandler()!!)
                }
            }
        }
    }

    @Composable
    private fun renderResultsList() {
        // The bottom padding clears the navigation bar, and 10 dp at the top separates the first
        // row from the search field.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = WindowInsets.navigationBars
                .add(WindowInsets(top = 10.dp))
                .asPaddingValues()
        ) {
            // Keyed by id, so ids must be unique: Compose's lazy lists throw on duplicate keys.
            // Stable keys also keep each row's remembered state with its item when the list
            // changes.
            itemsIndexed(
                searchResults,
                key = { _, searchItem -> searchItem.id }
            ) { index, item ->
                when (item.type) {
                    SearchItemType.CALENDAR -> {
                        // For three items, index 0 gets bottomCornerRounded, index 2 (lastIndex)
                        // gets topCornerRounded and addBottomDivider, and index 1 gets none. A
                        // single item gets all three.
                        renderCalendarCellWithDivider(
                            addBottomDivider = index >= searchResults.lastIndex,
                            searchItem = item,
                            topCornerRounded = index == searchResults.lastIndex,
                            bottomCornerRounded = index == 0,
                            onClick = { onItemClick(item) }
                        )
                    }
                    else -> {
                        // Other types use the shared list cell, with shadows marking the first and
                        // last rows.
                        ListCellWithDivider(
                            showTopShadow = index == 0,
                            showBottomShadow = index == searchResults.lastIndex,
                        ) {
                            DefaultListCell(
                                onClick = { onItemClick(item) },
                                leading = { DefaultListCellImage(url = item.imageUrl) },
                                middleContent = { DefaultListCellTitleSubtitle(title = item.title, subtitle = item.subtitle) },
                                trailing = null
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders one calendar result as a white block with optional corner rounding and a divider
     * below it.
     */
    @Composable
    fun renderCalendarCellWithDivider(
        addBottomDivider: Boolean,
        searchItem: SearchItem,
        topCornerRounded: Boolean = false,
        bottomCornerRounded: Boolean = false,
        onClick: (() -> Unit)? = null
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .conditional(topCornerRounded) { roundedCorners(VerticalAlignment.BOTTOM) }
                .conditional(bottomCornerRounded) { roundedCorners(VerticalAlignment.TOP) }
                .background(Color.White)
        ) {
            // Rebuilds the CalendarItem only when searchItem changes, not on every recomposition.
            val properties = remember(searchItem) {
                CalendarItem(
                    id = searchItem.id,
                    title = searchItem.title,
                    subtitle = searchItem.subtitle,
                    date = searchItem.timestamp,
                    multipleDays = searchItem.multipleDays
                )
            }
            CalendarListItemCell(
                modifier = Modifier.fillMaxWidth().clickable {
                    // The row stays clickable when onClick is null; a tap then does nothing.
                    onClick?.invoke()
                },
                calendarItem = properties
            )
            // renderResultsList sets topCornerRounded only for the last item, so that row gets no
            // divider.
            if (!topCornerRounded) {
                // Indented by the horizontal padding unless addBottomDivider is true. From
                // renderResultsList that flag is true only on the last item, which draws no
                // divider, so every divider drawn there is indented.
                Divider(
                    color = AppTheme.colors.divider,
                    startIndent = if (!addBottomDivider) AppDimens.horizontalPadding else 0.dp
                )
            }
        }
    }

    // Getters and setters

    fun getAlertHandler(): AlertDialog? = alertHandlerState.value

    fun setAlertHandler(value: AlertDialog?) {
        alertHandlerState.value = value
    }

    /**
     * Lets callers use the same threshold as the hint and no-results texts.
     */
    fun getMinQueryLength(): Int = MIN_QUERY_LENGTH

    fun getOnBackButtonClicked(): () -> Unit = onBackButtonClicked

    fun setOnBackButtonClicked(value: () -> Unit) {
        onBackButtonClicked = value
    }

    fun getOnItemClick(): (SearchItem) -> Unit = onItemClick

    fun setOnItemClick(value: (SearchItem) -> Unit) {
        onItemClick = value
    }

    fun getSearchResults(): SnapshotStateList<SearchItem> = searchResults

    fun setSearchResults(value: SnapshotStateList<SearchItem>) {
        searchResults = value
    }

    /**
     * Each collector applies drop(1) on its own, so the skipped value is whatever text is current
     * when that collector starts, not necessarily the empty start.
     */
    fun getSearchTextFlow(): Flow<String> = searchTextFlow

    /**
     * Only later calls to getSearchTextFlow see the new flow; existing collectors keep the old
     * one, which queryState still feeds.
     */
    fun setSearchTextFlow(value: Flow<String>) {
        searchTextFlow = value
    }

    /**
     * Reads through state, so a call inside composition subscribes to changes.
     */
    fun getShowEmptyTextView(): Boolean = showEmptyTextState.value

    fun setShowEmptyTextView(value: Boolean) {
        showEmptyTextState.value = value
    }

    // Additional helper methods for refreshing
    fun setRefreshing(refreshing: Boolean) {
        // Updates both the SwipeRefresh indicator and whether the no-results text may show.
        refreshingState.value = refreshing
    }

    // Getter for refreshing state
    fun isRefreshing(): Boolean = refreshingState.value
}
