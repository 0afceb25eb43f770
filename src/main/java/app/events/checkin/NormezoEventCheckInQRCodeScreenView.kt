/*
 * Shows an event check-in screen inside a Compose view: a square card with a QR code or a status
 * message, then a pull-to-refresh list of checked-in members. The owner drives the screen by
 * setting its observable state fields and callback lambdas, and each change recomposes the
 * affected parts. Data comes from the FreshmanCheckInsList view model for members, refresh
 * progress, paging and its dialog, and from the screen's own fields for the title, QR code and
 * event phase. Only one alert is drawn at a time, and the screen's own alert takes priority over
 * the view model's dialog.
 */
package app.events.checkin

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.Dimens
import app.events.Freshman
import app.events.QrCode
import app.freshmen.FreshmenListItemCell
import app.normezo.views.NormezoCheckInListCell
import app.main.StringIds
import app.ui.compose.QRCodeImage
import app.ui.compose.ZMLazyList
import app.ui.compose.alertFromHandler
import app.ui.compose.backButton
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMLazyListShouldLoadMore
import app.ui.compose.topAppBarAndStatusBar
import app.compose.extensions.drawColoredShadow
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.textpage.swipeRefreshLayout
import ui.theme.AppTheme

class NormezoEventCheckInQRCodeScreenView(context: Context, lifecycleOwner: LifecycleOwner, val listViewModel: FreshmanCheckInsList) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Each field below is backed by Compose state, so setting it from outside recomposes the
     * content that reads it.
     */
    var showBackButton by mutableStateOf(true)

    var refreshing by mutableStateOf(false)
    var loadingQRCode by mutableStateOf(false)
    var alertHandler: AlertDialog? by mutableStateOf(null)
    var title by mutableStateOf("")
    var qrCode by mutableStateOf<QrCode?>(null)
    var eventOngoing by mutableStateOf(false)
    var eventEnded by mutableStateOf(false)

    /**
     * The callbacks do nothing by default; the owner assigns them to react to the back button, a
     * pull-to-refresh or a tap on a member.
     */
    var onBackButtonClicked: () -> Unit = { }
    var onRefreshPulled: () -> Unit = { }
    var onUserClicked: (member: Freshman) -> Unit = { }

    init {
        // The Compose view fills its parent, and setupView runs before the content is set.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        setupView(composeView)

        composeView.setContent {
            AppTheme {
                renderContent()

                renderAlert()
            }
        }
    }

    @Composable
    private fun renderContent() {
        val modifier = Modifier.fillMaxSize()

        Box(modifier) {
            val listState = rememberLazyListState()

            Column(modifier) {
                topBar()

                // The refresh spinner shows while either the screen's own flag or the view model's
                // refresh flag is true.
                swipeRefreshLayout(
                        modifier,
                        refreshing = refreshing || listViewModel.isRefreshing,
                        onRefreshPulled = { onRefreshPulled() },
                        content = { renderList(Modifier.fillMaxSize(), listState) }
                )
            }
        }
    }

    @Composable
    private fun renderAlert() {
        // alertHandler wins when it is showing, so a visible view model dialog waits until the
        // screen's alert is dismissed or cleared.
        if (null != alertHandler && alertHandler!!.isShowing) {
            alertFromHandler(alertHandler!!)
        } else if (listViewModel.dialog?.isVisible == true) {
            alertFromHandler(listViewModel.dialog!!)
        }
    }

    /**
     * Item order is: the header card, a spacer, then either the empty placeholder or the member
     * rows plus the load-more row.
     */
    private fun buildList(isEmpty: Boolean, mList: LazyListScope) {
        addHeader(mList)

        mList.item(key = "membersListSectionHeader") {
            ComposablesSectionHeader()
        }

        if (isEmpty) {
            // While refreshing, the empty placeholder is left out, so the list does not briefly
            // show as empty during the first load.
            if (!refreshing) {
                mList.item(key = "membersEmpty") {
                    ComposablesEmpty()
                }
            }
        } else {
            addMembers(mList)

            // This item stays in the list and only its content animates, fading in while the view
            // model refreshes and shrinking and fading out afterwards.
            mList.item(key = "membersListLoadMore") {
                AnimatedVisibility(
                        visible = listViewModel.isRefreshing,
                        enter = fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                ) {
                    ComposablesLoadMore()
                }
            }
        }
    }

    @Composable
    private fun renderList(modifier: Modifier, listState: LazyListState) {
        // The bottom padding is the navigation bar inset plus one vertical margin, so the last row
        // clears the system bar.
        val contentPadding = WindowInsets.navigationBars.add(WindowInsets(bottom = Dimens.verticalMargin)).asPaddingValues()

        // Both values are only recalculated when the members list changes
        val requiredLoadPages = remember(listViewModel.items.toList()) { listViewModel.itemCount }
        // The remembered itemCount and the view model's onLoadMore go to ZMLazyListShouldLoadMore
        // together with the list state.
        ZMLazyListShouldLoadMore(listState, requiredLoadPages, listViewModel.onLoadMore)

        // Keying on a copy of items makes the check run again when the list's contents change, not
        // only when the list object is replaced.
        val isEmpty = remember(listViewModel.items.toList()) { listViewModel.isItemsEmpty() }

        LazyColumn(modifier = modifier, state = listState, contentPadding = contentPadding, verticalArrangement = Arrangement.Top) {
            buildList(isEmpty, this)
        }
    }

    private fun addHeader(mList: LazyListScope) {
        // aspectRatio(1f) makes the card as tall as it is wide after padding, so the QR code gets
        // a square area.
        mList.item(key = "header") {
            Box(
                    Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .padding(horizontal = Dimens.horizontalMargin, vertical = Dimens.verticalMargin)
                            .drawColoredShadow(alpha = 0.05f, borderRadius = 8.dp, offsetY = 2.dp, shadowRadius = 10.dp)
                            .background(Color.White, RoundedCornerShape(8.dp))
            ) {
                // While the event is ongoing, a present code is drawn, a missing code with
                // loadingQRCode set shows a spinner, and a missing code without loading leaves the
                // card blank.
                if (eventOngoing) {
                    qrCode?.qrCode?.let {
                        QRCodeImage(it, Modifier.fillMaxSize())
                    } ?: run {
                        if (loadingQRCode) {
                            CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppTheme.colors.primary)
                        }
                    }
                } else {
                    // Outside the ongoing phase, eventEnded picks the message: true gives the
                    // ended text and false gives the not-started text.
                    Text(
                            modifier = Modifier.align(Alignment.Center).padding(25.dp),
                            text = stringResource(id = if (eventEnded) StringIds.eventCheckInEnded else StringIds.eventCheckInNotStarted),
                            textAlign = TextAlign.Center,
                            style = AppTheme.typography.body,
                            color = AppTheme.colors.subtitle
                    )
                }
            }
        }
    }

    private fun addMembers(mList: LazyListScope) {
        // Only Freshman entries of items become rows, and others are skipped. Each key is
        // "member-" plus the id, so two members with the same id would give duplicate keys, which
        // LazyColumn does not allow.
        mList.items(listViewModel.items.filterIsInstance<Freshman>(), key = { "member-" + it.id }) { member ->
            val isLast = remember(member, listViewModel.items.toList()) { member == listViewModel.items.lastOrNull() }

            // Each row is drawn as checked in and not compact, and a tap passes that row's member
            // to onUserClicked.
            NormezoCheckInListCell(
                    isCheckedIn = true,
                    isCompact = false,
                    onClick = { onUserClicked(member) },
                    content = { FreshmenListItemCell(freshman = member) }
            )
        }
    }

    @Composable
    private fun topBar() {
        // The title is held to one line and cut with an ellipsis. The back button forwards to
        // onBackButtonClicked, which is read at click time, so a later reassignment still takes
        // effect.
        topAppBarAndStatusBar(Modifier.fillMaxWidth(), title = { Text(text = title, overflow = TextOverflow.Ellipsis, maxLines = 1) }, navigationIcon = {
            NavigationBackButton(onClick = { onBackButtonClicked() })
        })
    }

    companion object {
        @Composable
        private fun ComposablesSectionHeader() {
            // The section header and the empty state are both blank spacers one vertical margin
            // tall, adding space without any visible text.
            Spacer(Modifier.fillMaxWidth().height(Dimens.verticalMargin))
        }

        @Composable
        private fun ComposablesEmpty() {
            Spacer(Modifier.fillMaxWidth().height(Dimens.verticalMargin))
        }

        @Composable
        private fun ComposablesLoadMore() {
            // The load-more row centres a progress spinner in the theme's primary colour inside
            // the full width.
            Box(Modifier.fillMaxWidth().padding(Dimens.verticalMargin), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AppTheme.colors.primary)
            }
        }
    }
}
