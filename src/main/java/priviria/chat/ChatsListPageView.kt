/*
 * Provides a shared list page of chat summaries. Subclasses only supply each row's title and
 * subtitle, as extension functions on the summary. Loading always goes through the page. The init
 * block wires load-more to loadPage(true), and the first composition asks refreshIfStale to run
 * loadPage(false). Rows come from the items of page.disposables, keeping only PriviRiaChatSummary
 * entries. That same holder supplies the alert dialog, which shows while it is visible.
 */
package priviria.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.compose.extensions.listContentPadding
import app.screens.base.CheckInPageContent
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellImage
import app.ui.compose.ListCellWithDivider
import app.ui.compose.UnreadIndicator
import app.ui.compose.ZMLazyList
import app.ui.compose.alertFromHandler
import ui.theme.AppTheme

/**
 * A page's list of chats: each row shows what [getTitle] and [getSubtitle] give, the last message
 * with its sender and time, and an unread dot. A tap hands the chat to the page. The page loads
 * when first shown (again once stale), on pull-to-refresh and at the end of the list.
 */
abstract class ChatsListPageView(private val page: ChatPresenter) : CheckInPageContent {

    /**
     * Declaring these as extensions lets a subclass read the summary's fields directly. Each is
     * called once per row on every recomposition.
     */
    abstract fun PriviRiaChatSummary.getTitle(): String

    abstract fun PriviRiaChatSummary.getSubtitle(): String

    init {
        // This is set in init, so it is already in place when the list first composes. The true
        // flag marks a load-more, in contrast to the false used for the first or stale load.
        page.disposables.onLoadMore = { page.loadPage(true) }
    }

    @Composable
    override fun Content() {
        val viewModel = page.disposables
        // A Unit key runs this once each time Content enters composition, not on recomposition.
        // refreshIfStale decides whether loadPage(false) actually runs.
        LaunchedEffect(Unit) {
            viewModel.refreshIfStale { page.loadPage(false) }
        }
        // Items of other types in the holder are skipped, so only chat summaries become rows.
        val chats = viewModel.items.filterIsInstance<PriviRiaChatSummary>()
        ZMLazyList(
            modifier = Modifier.fillMaxSize().background(AppTheme.colors.background),
            contentPadding = listContentPadding(),
            lazyListState = rememberLazyListState(),
            viewModel = viewModel,
            itemsViews = {
                items(chats, key = { it.chatId }) { chat ->
                    ListCellWithDivider(showTopShadow = chat == chats.first(), showBottomShadow = chat == chats.last()) {
                        DefaultListCell(
                            onClick = { page.bindChat(chat) },
                            leading = { DefaultListCellImage(url = chat.applicant.imageUrl, circle = true) },
                            middleContent = {
                                Column(Modifier.weight(1f)) {
                                    Text(chat.getTitle(), style = AppTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(chat.getSubtitle(), style = AppTheme.typography.bodySmall, color = AppTheme.colors.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // The preview only appears when there is message text. An
                                    // empty sender name is dropped, so the preview is "Sender:
                                    // Hello" with a sender and just "Hello" without one.
                                    if (chat.lastMessageText.isNotEmpty()) {
                                        Text(
                                            text = listOf(chat.lastMessageSenderName, chat.lastMessageText).filter { it.isNotEmpty() }.joinToString(": "),
                                            modifier = Modifier.padding(top = 4.dp),
                                            style = AppTheme.typography.bodySmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                            },
                            trailing = {
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(chat.lastMessageTimeLabel, style = AppTheme.typography.caption, color = AppTheme.colors.subtitle)
                                    // The unread dot is drawn only while hasUnreadMessages is
                                    // true.
                                    if (chat.hasUnreadMessages) UnreadIndicator(Modifier.padding(top = 6.dp))
                                }
                            }
                        )
                    }
                }
            }
        )
        // Shows the holder's dialog only when one exists and is marked visible.
        viewModel.dialog?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
    }
}
