/*
 * Renders a chat screen and holds its observable state. The owning page changes the alert, the
 * loading flag and the composing flag through the setters, while the draft text is written from
 * the footer input. Each value sits in a Compose state holder, so a change redraws the parts that
 * read it. Content shows any pending alert, then a reversed message list above the input footer,
 * with the loader and the form sheet layered on top. Sending and opening the image picker are
 * handed back to the page.
 */
package app.dorraro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.core.AlertDialog
import app.core.AppDimens
import app.screens.base.CheckInPageContent
import app.ui.compose.FormHandlerOverlay
import app.ui.compose.LazyListViewModel
import app.ui.compose.LoaderOverlay
import app.ui.compose.ZMLazyListAnimatedLoadMoreView
import app.ui.compose.alertFromHandler
import ui.theme.AppTheme

class PriviRiaChatPageView(
    private val page: VacancyChatScreen,
) : CheckInPageContent {

    /**
     * The holder is private and only the read-only delegate is public, so only setAlert can
     * replace it; null means there is no alert.
     */
    private val alert = mutableStateOf<AlertDialog?>(null)
    val alert2: AlertDialog? by alert

    private val loading = mutableStateOf(false)
    val isLoading by loading

    /**
     * Supplies both the scroll state and the raw items; messages keeps only the
     * PriviRiaChatMessage entries and drops any other item kind.
     */
    val listState = LazyListViewModel()

    private val composing = mutableStateOf(false)
    val isComposing by composing

    /**
     * The holder and its delegate read the same value, so the footer's write through draft.value
     * is what draft2 returns next.
     */
    val draft = mutableStateOf(TextFieldValue(""))
    var draft2: TextFieldValue by draft

    /**
     * Recomputes only when the draft changes, and readers redraw only when the result flips.
     * Typing "a" and then "ab" stays true with no redraw, and a draft of only spaces gives false.
     */
    private val hasTextState = derivedStateOf { draft2.text.isNotBlank() }
    private val hasText: Boolean by hasTextState

    /** The loaded messages and day separators, newest first. */
    val messages: List<PriviRiaChatMessage>
        get() = listState.items.filterIsInstance<PriviRiaChatMessage>()

    fun setLoading(value: Boolean) { loading.value = value }

    fun setComposing(value: Boolean) { composing.value = value }

    fun setAlert(value: AlertDialog?) { alert.value = value }

    // ------------------------------------------------------------------
    // HandleAlert
    // ------------------------------------------------------------------
    @Composable
    private fun HandleAlert() {
        // An alert is drawn only while the page is active and the alert is visible; a non-null
        // alert with isVisible false draws nothing.
        if (page.active) {
            alert2?.let { current ->
                if (current.isVisible) {
                    alertFromHandler(current)
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Content
    // ------------------------------------------------------------------
    @Composable
    override fun Content() {
        HandleAlert()

        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // ChatMessages takes weight(1f), so it fills the height the footer leaves and the
                // footer stays at the bottom.
                ChatMessages()
                Footer()
            }
            // Box stacks its children in call order, so the loader and the form sheet are drawn
            // above the column.
            LoaderOverlay(isLoading)
            // The take-or-choose sheet that the attach button opens, as the forms draw it.
            FormHandlerOverlay(page.chatView)
        }
    }

    // ------------------------------------------------------------------
    // ChatMessages
    // ------------------------------------------------------------------
    @Composable
    private fun ColumnScope.ChatMessages() {
        // With reverseLayout the first item sits at the bottom. Because messages are newest first,
        // the newest message lands next to the footer and older ones appear when scrolling up.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = listState.rememberLazyListState(),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Items are keyed by id, so each row keeps its state when the list reloads; ids must
            // be unique, because LazyColumn rejects duplicate keys.
            items(messages, key = { it.id }) { message ->
                when (message.type) {
                    PriviRiaChatMessage.ChatMessageType.SystemMessage -> SystemMessageCell(message = message)
                    PriviRiaChatMessage.ChatMessageType.ChatMessage   -> PriviRiaChatMessageCell(
                        item  = message,
                        onImageClicked = { imageId ->
                            page.openLink(imageId)
                        },
                    )
                }
            }
            // Added after the messages, so the reversed layout places this indicator at the top,
            // beyond the oldest message.
            ZMLazyListAnimatedLoadMoreView(listState.isRefreshing)
        }
    }

    // ------------------------------------------------------------------
    // Footer
    // ------------------------------------------------------------------
    @Composable
    private fun Footer() {
        // This value is a constant true, so the attach button is always offered.
        val textInputEnabled = true

        // canSend follows hasText, so a blank draft reports false, and isSending mirrors the
        // composing flag set by the page.
        DorraRo(
            message = draft2,
            onMessageChange = { draft.value = it },
            isSending = isComposing,
            canSend = hasText,
            sendMessage = { page.sendMessage(null) },
            showAddPhoto = textInputEnabled,
            onAddPhotoClicked = { page.openImagePicker() },
        )
    }

    // ------------------------------------------------------------------
    // SystemMessageCell
    // ------------------------------------------------------------------
    @Composable
    private fun SystemMessageCell(message: PriviRiaChatMessage) {
        // The full-width Box centres the caption. The background is applied before the padding, so
        // the tinted rounded shape also covers the padded space around the text.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            val spacing = AppDimens.horizontalPadding
            val shape = RoundedCornerShape(5.dp)
            val theme = AppTheme
            Text(
                text = message.text,
                style = theme.typography.caption,
                modifier = Modifier
                    .background(
                        color = theme.colors.primary.copy(alpha = 0.07f),
                        shape = shape,
                    )
                    .padding(horizontal = spacing, vertical = 6.dp),
                color = Color.Black.copy(alpha = 0.8f),
            )
        }
    }
}
