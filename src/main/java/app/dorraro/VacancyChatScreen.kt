/*
 * Runs one vacancy's chat screen: it loads message pages, sends text and image messages, and keeps
 * polling for new ones while the screen is in use. onEnter loads the first page, and each
 * successful load or send then starts a poll whose success starts the next poll. Poll errors retry
 * after a delay. Every result goes through mergeMessages, which rebuilds the shared list state
 * newest first with date separators. The chat id starts null for a vacancy with no chat, and the
 * first send creates the chat and stores the id returned by the server. onPause cancels all
 * running requests and the retry job.
 */
package app.dorraro

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.compose.extensions.replaceAll
import app.core.AlertDialog
import app.core.EventBus2
import app.forms.FormViewModel
import app.imageviewer.ImageViewerScreen
import app.main.StringIds
import app.network.ApiClient
import app.paging.Pagination
import app.screens.base.BaseScreen2
import app.util.getJsonObjectOrThrow
import app.util.getStringOrNull
import app.util.getStringResource
import chat.imagepreview.ImagePreviewScreen
import chats.ChatsRefreshEvent
import dalnono.PriviRiaVacancy
import dalnono.VacancyRefreshEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import java.io.File
import java.time.OffsetDateTime
import request.api.MultipartImageParameter
import request.api.MultipartSendRequest
import request.api.StringParameter

class VacancyChatScreen(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val vacancyState: MutableState<PriviRiaVacancy>,
    initialChatId: String?
) : BaseScreen2() {

    companion object {
        /**
         * Shared across instances and written only by this class: it is set on enter and after a
         * chat is created, and cleared on back and on stop.
         */
        var currentChatId: String? = null
            private set
    }

    /**
     * Each request is kept in a field so that a new request of the same kind, or onPause, can
     * cancel the one still in flight.
     */
    private var messagesRequest: NetworkRequest? = null
    private var sendRequest: NetworkRequest? = null
    private var pollRequest: NetworkRequest? = null
    private var retryJob: Job? = null

    /**
     * Compose state, so composables that read the id recompose when the first send replaces null
     * with the new chat id.
     */
    private val chatId: MutableState<String?> = mutableStateOf(initialChatId)

    var chatIdValue: String?
        get() = chatId.value
        set(value) {
            chatId.value = value
        }

    val vacancy: PriviRiaVacancy get() = vacancyState.value

    /**
     * Created lazily on first use, which means parentScreen is only read once the picker or
     * onActivityResult needs it.
     */
    val chatView by lazy { FormViewModel(parentScreen) }

    private val chatState by lazy { PriviRiaChatPageView(this) }

    override fun createContent(): PriviRiaChatPageView = chatState

    override fun getTitle(context: Context): String =
        context.getStringResource(StringIds.chatTitle)

    fun openImagePicker() {
        // A null file, such as from a cancelled pick, is ignored in onImageSelected.
        chatView.choosePhoto { file -> onImageSelected(file) }
    }

    private fun onImageSelected(file: File?) {
        if (file == null) return
        // The preview screen shares the draft, and its callback sends the picked file together
        // with whatever text the draft then holds.
        navigator?.push(ImagePreviewScreen(chatState.draft, file) {
            retryImageSend(file)
        })
    }

    private fun retryImageSend(file: File) {
        sendMessage(file)
    }

    private fun notifyChatUpdated() {
        EventBus2.post(ChatsRefreshEvent())
        EventBus2.post(VacancyRefreshEvent())
    }

    fun openLink(url: String) {
        navigator?.push(ImageViewerScreen(url))
    }

    private fun closePicker(): Boolean {
        // Returns true when the back press was used to hide the picker, so the caller stops there.
        if (chatView.getIsPickerVisible()) {
            chatView.setPickerVisible(false)
            return true
        }
        return false
    }

    /** The open chat is recorded, so a push for it is not shown while it is on screen. */
    override fun onEnter() {
        currentChatId = chatIdValue
        // Both the first page and further pages go through loadMessages with a page size of 20.
        chatState.listState.onLoadMore = { onShouldLoadMore() }
        loadMessages(null, 20)
    }

    fun onShouldLoadMore() {
        // The list is newest first, so the last server message is the oldest one loaded, and it
        // serves as the paging cursor.
        val userItems = chatState.messages.filter { it.isFromServer }
        loadMessages(userItems.lastOrNull(), 20)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so that picker results started by chatView come back to it.
        chatView.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Leaving by back (after an open picker is closed) forgets the open chat, as onStop does.
     */
    override fun onBackPressed() {
        if (closePicker()) return
        super.onBackPressed()
        currentChatId = null
    }

    override fun onStop() {
        super.onStop()
        currentChatId = null
    }

    override fun onPause() {
        super.onPause()
        chatView.dispose()
        sendRequest?.cancel()
        messagesRequest?.cancel()
        pollRequest?.cancel()
        // Polling is not restarted on resume from here; it starts again only after the next load
        // or send succeeds.
        retryJob?.cancel()
    }

    private fun requestImageUpload(file: File?) {
        // Clears the composing flag that sendMessage set, then offers a retry that resends the
        // same file.
        chatState.setComposing(false)
        chatState.setAlert(AlertDialog.retryCancelDialog {
            sendUploadedImage(file)
        })
    }

    private fun sendUploadedImage(file: File?) {
        sendMessage(file)
    }

    private fun onImageUploadFailure(file: File?, message: String?, code: Int?) {
        requestImageUpload(file)
    }

    private fun onImageUploadError(file: File?, message: String?, code: Int?) {
        requestImageUpload(file)
    }

    fun sendMessage(file: File?) {
        // A send still in flight is cancelled, so only the latest attempt can call back.
        sendRequest?.cancel()
        chatState.setComposing(true)

        // The text is read from the draft at call time, so a retry sends the draft as it is then.
        val message = chatState.draft2.text.trim().toString()
        val fields = listOf(
            StringParameter("message", message),
            MultipartImageParameter("image", file)
        )

        val chatIdVal = chatIdValue

        // With no chat id yet, the create endpoint is used. It returns both the new chat id and
        // the first message, parsed into a pair.
        sendRequest = if (chatIdVal == null) {
            MultipartSendRequest(
                url = "priviria/vacancies/${vacancy.id}/chats/create",
                requestBuilder = { post(it) },
                parameters = fields,
                parser = { it.run {
                    Pair(
                        getStringOrNull("chatId"),
                        PriviRiaChatMessage.fromJSON(getJsonObjectOrThrow("message"))
                    )
                } },
                onSuccess = { onSendResult(it) },
                onError = { error, code ->
                    onImageUploadError(file, error, code)
                }
            )
        } else {
            MultipartSendRequest(
                url = "priviria/vacancies/${vacancy.id}/chats/$chatIdVal/send-message",
                requestBuilder = { post(it) },
                parameters = fields,
                parser = {
                    PriviRiaChatMessage.fromJSON(it)
                },
                onSuccess = {
                    appendSentMessage(it)
                },
                onError = { error, code ->
                    onImageUploadFailure(file, error, code)
                }
            )
        }
    }

    private fun onSendResult(result: Pair<String?, PriviRiaChatMessage>) {
        // If the response carried no chatId, this stays null and the next send tries to create a
        // chat again.
        chatIdValue = result.first
        currentChatId = chatIdValue
        appendSentMessage(result.second)
    }

    private fun appendSentMessage(message: PriviRiaChatMessage) {
        chatState.draft2 = TextFieldValue()
        chatState.setComposing(false)
        // The sent message is put in front, the newest position; mergeMessages keeps the first
        // copy of a repeated id, so this copy replaces any older one.
        mergeMessages(listOf(message) + chatState.messages)
        pollNewMessages()
        notifyChatUpdated()
        EventBus2.post(ChatMessageSentEvent(vacancy.id))
    }

    private fun pollNewMessages() {
        pollRequest?.cancel()

        // firstOrNull picks the newest server message, so the poll asks only for messages after
        // it.
        val lastUserMessage =
            chatState.messages.filter { it.isFromServer }.firstOrNull()

        pollRequest = PagedListRequest2(
            path = "priviria/vacancies/${vacancy.id}/chats/$chatIdValue/poll-messages",
            parameters = listOf(
                "lastMessageId" to (lastUserMessage?.id ?: "")
            ),
            parser = { PriviRiaChatMessage.fromJSON(it) },
            onSuccess = { count, items ->
                onNewMessages(count, items)
            },
            onError = { error, code ->
                retryPolling()
            }
        )
    }

    private fun onNewMessages(i: Int, items: List<PriviRiaChatMessage>) {
        chatState.setLoading(false)
        // New items are put before the existing ones, keeping the list newest first.
        mergeMessages(items + chatState.messages)
        pollNewMessages()
        // Other screens are told to refresh only when the poll actually returned messages.
        if (items.isNotEmpty()) {
            notifyChatUpdated()
        }
    }

    private fun retryPolling() {
        chatState.setLoading(false)
        retryJob?.cancel()
        // A new retry replaces any pending one, so at most one delayed restart is waiting.
        retryJob = lifecycleOwner.lifecycleScope.launch {
            // Waits 3000 ms before polling again. The coroutine runs in lifecycleScope, so it is
            // cancelled when the owner is destroyed, and it is also cancelled in onPause.
            delay(3000)
            restartPolling()
        }
    }

    private fun restartPolling() {
        pollNewMessages()
    }

    private fun loadMessages(referenceMessage: PriviRiaChatMessage?, pageSize: Int) {
        val chatIdVal = chatIdValue

        // With no chat yet, no request is made; the list is reset to the single "now" separator.
        if (chatIdVal == null) {
            mergeMessages(listOf())
            return
        }

        messagesRequest?.cancel()

        // The loading indicator is shown only for an empty list, not while loading older pages.
        if (chatState.listState.items.isEmpty()) {
            chatState.setLoading(true)
        }

        messagesRequest = PagedListRequest2(
            path = "priviria/vacancies/${vacancy.id}/chats/$chatIdVal/messages",
            parameters = listOf(
                "lastReceivedItem" to (referenceMessage?.id ?: ""),
                "pageSize" to pageSize.toString()
            ),
            parser = { PriviRiaChatMessage.fromJSON(it) },
            onSuccess = { count, items ->
                onMessagesLoaded(count, items)
            },
            onError = { error, code ->
                showLoadError(referenceMessage, pageSize, error, code)
            }
        )
    }

    private fun onMessagesLoaded(i: Int, items: List<PriviRiaChatMessage>) {
        chatState.setLoading(false)
        // Loaded pages hold older messages, so they are appended after the current ones.
        mergeMessages(chatState.messages + items)
        val serverItemCount = chatState.messages.count { it.isFromServer }
        // The more-pages flag comes from the size of this page and the number of server messages
        // now held.
        chatState.listState.isRefreshing = Pagination.hasMoreItems(items.size, serverItemCount, -1)
        pollNewMessages()
        notifyChatUpdated()
    }

    private fun showLoadError(referenceMessage: PriviRiaChatMessage?, pageSize: Int, error: String?, code: Int?) {
        chatState.setLoading(false)
        chatState.setAlert(AlertDialog.retryCancelDialog {
            onRetryLoad(referenceMessage, pageSize)
        })
    }

    private fun onRetryLoad(referenceMessage: PriviRiaChatMessage?, pageSize: Int) {
        loadMessages(referenceMessage, pageSize)
    }

    private fun mergeMessages(messages: List<PriviRiaChatMessage>) {
        // Items without isFromServer are dropped, so separators from the previous merge are thrown
        // away and rebuilt each time; distinctBy keeps the first occurrence of each id.
        val serverMessages = messages.filter { it.isFromServer }.distinctBy { it.id }

        // The first message of each day gets a date separator next to it
        val firstPerDate = serverMessages
            .groupBy { it.dateTime.toLocalDate() }
            .map { it.value.last() }
            .toSet()

        // Each separator goes directly after the last message of its date in list order, which is
        // the oldest message of that day.
        val withSystemMessages = serverMessages.map {
            // Example: [A day2 10:00, B day2 09:00, C day1 18:00] becomes [A, B, sep day2, C, sep
            // day1].
            if (it in firstPerDate) {
                listOf(it, PriviRiaChatMessage.createSystemMessage(context, it.dateTime))
            } else {
                listOf(it)
            }
        }.flatten().ifEmpty {
            // An empty result still shows one separator dated now.
            listOf(PriviRiaChatMessage.createSystemMessage(context, OffsetDateTime.now()))
        }

        // The shared list state is replaced in one step, so the UI never sees a half-built list.
        chatState.listState.items.replaceAll(withSystemMessages)
    }
}
