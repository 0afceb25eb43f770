/*
 * Builds a house detail screen in Compose: a full-size box holds a pull-to-refresh wrapper around
 * a lazy list, with two floating buttons anchored to its bottom-end corner. The list always starts
 * with one header item showing images, title, description and a property card. Unless the member
 * list is empty, Freshman member rows and a loading indicator follow the header. Values are read
 * from the view model and its members object on each recomposition. The root box modifier measures
 * the navigation-bar inset into bottomInset, and the buttons and the list then reuse it as extra
 * bottom padding.
 */
package app.normezo.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.screens.base.CheckInPageContent
import app.ui.compose.DefaultListCell
import app.ui.compose.FavoriteFloatingActionButton
import app.ui.compose.ListCellWithDivider
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellTitleSubtitle
import app.ui.compose.ZMLazyListShouldLoadMore
import app.ui.compose.TextWithUrlDetection
import app.ui.compose.ZMAlert
import app.ui.compose.alertFromHandler
import app.events.Freshman
import app.ui.compose.ZMTag
import app.core.AppDimens
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.paddingBottomInsetsComparedToWindow
import nl.fentevex.base.screens.textpage.swipeRefreshLayout
import nl.fentevex.base.screens.textpage.titleRow
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.titleHeader
import resources.R
import app.normezo.NormezoSession
import ui.theme.AppTheme

class HouseDetailInformationPageView(
    val viewModel: HouseDetailViewModel
) : CheckInPageContent {
    /**
     * Recomputed only when snapshot state read inside it changes, so it stays in step with the
     * house object without being stored separately.
     */
    val isEditButtonVisible: Boolean by derivedStateOf {
        viewModel.house.canEdit
    }

    /**
     * Set once from the session when the view is constructed; nothing shown here changes it
     * afterwards, but it is a public mutable state so outside code can toggle it and trigger
     * recomposition.
     */
    var isFavoriteButtonVisible by mutableStateOf(NormezoSession.isFreshman())

    // Filled in by the window insets modifier on the root box.
    private val bottomInset = mutableStateOf(0.dp)

    /**
     * Reading through the state object makes every composable that uses bottomPadding recompose
     * when the measured inset changes.
     */
    private val bottomPadding: Dp
        get() = bottomInset.value

    val state: HouseMembers
        get() = viewModel.members

    @Composable
    override fun Content() {
        // Called at the top of every composition of Content, so a newly visible dialog is picked
        // up on the next recomposition.
        HandleAlert()
        val listState = rememberLazyListState()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .paddingBottomInsetsComparedToWindow(WindowInsets.navigationBars, bottomInset)
        ) {
            // The refresh spinner shows while either the whole view model is loading or the
            // members object is refreshing; pulling asks the view model to reload.
            swipeRefreshLayout(
                Modifier.fillMaxSize(),
                viewModel.isLoading || state.isRefreshing,
                onRefreshPulled = { viewModel.reload() }
            ) {
                LazyList(Modifier.fillMaxSize(), listState)
            }
            // Both buttons are aligned to the same bottom-end spot. They come after the list, so
            // they draw above it. When both are visible, the favorite button sits on top of the
            // edit button.
            EditButton()
            FavoriteButton()
        }
    }

    @Composable
    private fun HandleAlert() {
        // Nothing is shown while the view model is inactive. The view model's own dialog wins over
        // the members dialog, so at most one alert is raised per composition.
        if (viewModel.active) {
            if (viewModel.dialog?.isVisible == true) {
                viewModel.dialog?.let { alertFromHandler(it) }
            } else if (state.dialog?.isVisible == true) {
                alertFromHandler(state.dialog!!)
            }
        }
    }

    @Composable
    private fun BoxScope.EditButton() {
        AnimatedVisibility(
            visible = isEditButtonVisible,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The extra bottom padding lifts the button above the navigation bar by the measured
            // inset.
            FloatingActionButton(
                onClick = { viewModel.openEdit() },
                modifier = Modifier
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding)
                    .padding(bottom = bottomPadding)
            ) {
                Icon(Icons.Filled.Edit, contentDescription = null)
            }
        }
    }

    @Composable
    private fun BoxScope.FavoriteButton() {
        AnimatedVisibility(
            visible = isFavoriteButtonVisible,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Receives the current favorite flag, a loading flag and a reference to the view
            // model's add method, so the button's state always comes from the view model.
            FavoriteFloatingActionButton(
                Modifier
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding)
                    .padding(bottom = bottomPadding),
                viewModel.house.isFavorite,
                viewModel.isFavoriteLoading,
                viewModel::addFavorite
            )
        }
    }

    @Composable
    private fun LazyList(modifier: Modifier, listState: LazyListState) {
        // The bottom content padding is built by summing insets. Example with verticalPadding
        // 16.dp, a 24.dp navigation inset and a visible button: 16 + 24 + (60 + 16) = 116.dp.
        var insets = WindowInsets(bottom = AppDimens.verticalPadding)
        if (bottomPadding > 0.dp) {
            insets = insets.add(WindowInsets(bottom = bottomPadding))
        }
        // Leave room for the floating buttons when one of them is shown.
        val contentPadding = (
            if (isEditButtonVisible || isFavoriteButtonVisible) {
                // The 60.dp plus padding reserves space so the last row can scroll clear of a
                // floating button; without it the button would cover that row.
                insets.add(WindowInsets(bottom = 60.dp + AppDimens.verticalPadding))
            } else {
                insets
            }
        ).asPaddingValues()
        // remember is keyed on a fresh copy of the items. The key is compared by list equality, so
        // the count is recomputed only when the list contents change, not on every recomposition.
        val itemCount = remember(state.items.toList()) { state.itemCount }
        // Receives the scroll state, the cached count and a callback that requests more members
        // with loadMembers(true).
        ZMLazyListShouldLoadMore(listState, itemCount, { state.loadMembers(true) })
        // Cached with the same key as itemCount, so the empty check and the count always reflect
        // the same list contents.
        val showEmptyView = remember(state.items.toList()) { state.isItemsEmpty() }
        LazyColumn(
            modifier = modifier,
            state = listState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.Top
        ) {
            headerItem()
            // With no members, the list holds only the header: no spacer, no rows and no loading
            // indicator.
            if (!showEmptyView) {
                item(key = "membersListSectionHeader") {
                    Spacer(Modifier.height(AppDimens.verticalPadding))
                }
                membersListItems()
                // This item always exists and only animates its content, so the indicator appears
                // and collapses without adding or removing a list item.
                item(key = "membersListLoadMore") {
                    AnimatedVisibility(
                        visible = state.isRefreshing,
                        enter = fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        CircularProgressIndicator(Modifier.padding(AppDimens.verticalPadding))
                    }
                }
                item(key = "paddingToHouseSection") {
                    Spacer(Modifier.height(AppDimens.verticalPadding))
                }
            }
        }
    }

    private fun LazyListScope.headerItem() {
        // The whole header is one keyed item, so it scrolls away as a single block and keeps its
        // identity across updates.
        item(key = "header") {
            Column(Modifier.fillMaxWidth()) {
                imageHeader(
                    imageUrl = viewModel.house.imageUrl,
                    imageUrls = viewModel.house.images
                ) {
                    // The overlay is passed as content drawn over the header image.
                    ImageHeaderOverlay()
                }
                titleHeader(
                    Modifier.fillMaxWidth(),
                    false,
                    { titleRow(title = viewModel.house.title) },
                    viewModel.house.subtitle
                )
                // An empty description is skipped entirely, so it leaves no padded blank line.
                if (viewModel.house.description.isNotEmpty()) {
                    TextWithUrlDetection(
                        viewModel.house.description,
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppDimens.horizontalPadding)
                            .padding(top = 5.dp, bottom = AppDimens.verticalPadding),
                        AppTheme.typography.body
                    )
                }
                HouseProperties(viewModel)
            }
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
            // The tag appears only when the house is marked full; otherwise the overlay box stays
            // empty.
            if (viewModel.house.full) {
                ZMTag(
                    stringResource(R.string.disabled_due_to_amount_of_people),
                    AppTheme.colors.accent
                )
            }
        }
    }

    @Composable
    private fun HouseProperties(viewModel: HouseDetailViewModel) {
        // With no properties the whole card, including its shadow and background, is left out.
        if (viewModel.house.properties.isNotEmpty()) {
            // The shadow is drawn before clip so it falls outside the rounded card shape and is
            // not cut off.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = 5.dp)
                    .drawColoredShadow(
                        alpha = 0.07f,
                        color = AppTheme.colors.shadow,
                        offsetY = 2.dp,
                        shadowRadius = 3.5.dp
                    )
                    .clip(AppTheme.shapes.card)
                    .background(AppTheme.colors.surface)
            ) {
                val properties = viewModel.house.properties
                for (index in 0 until properties.size) {
                    val property = properties[index]
                    HousePropertyRow(label = property.label, value = property.value)
                    // The check compares values, not the index. Any earlier entry that equals the
                    // last one also gets no divider.
                    if (property != properties.last()) {
                        Divider(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = AppDimens.horizontalPadding),
                            color = AppTheme.colors.divider
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun HousePropertyRow(
        modifier: Modifier = Modifier,
        label: String,
        value: String
    ) {
        Column(
            modifier = modifier.padding(
                horizontal = AppDimens.horizontalPadding,
                vertical = AppDimens.verticalPadding
            ),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                text = label,
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.label
            )
            // An empty value is shown as a dash so the row keeps its height and reads as
            // deliberately blank.
            val displayValue = remember(value) { value.ifEmpty { "-" } }
            Text(
                text = displayValue,
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.value
            )
        }
    }

    private fun LazyListScope.membersListItems() {
        // Items may hold more than one type; only Freshman entries become rows here. The filtering
        // runs each time the list content is built.
        val members = state.items.filterIsInstance<Freshman>()
        // Keys come from member ids, so ids must be unique among members, since LazyColumn rejects
        // duplicate keys.
        items(members, key = { "member-${it.id}" }) { member ->
            val isFirst = remember(member, state.items.toList()) {
                member == members.first()
            }
            val isLast = remember(member, state.items.toList()) {
                member == members.last()
            }
            // The top shadow goes only on the first row and the bottom shadow only on the last, so
            // the rows draw as one grouped block.
            ListCellWithDivider(showTopShadow = isFirst, showBottomShadow = isLast) {
                DefaultListCell(
                    onClick = { viewModel.openUser(member) },
                    leading = {
                        DefaultListCellImage(url = member.imageUrl, circle = true)
                    },
                    middleContent = {
                        DefaultListCellTitleSubtitle(Modifier.weight(1f), member.displayName, member.subtitle)
                    }
                )
            }
        }
    }
}
