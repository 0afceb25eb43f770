/*
 * Shows a paged, newest-first list of comments for a LikeCommentItem and lets the user post
 * comments with user mentions and delete comments. Loading, posting and deleting each build a
 * request object held in a field. A successful post or delete hides the full-screen loader,
 * adjusts the item's count through ItemStateTracker and reloads from the first page. A failed post
 * or delete shows a dialog whose retry button rebuilds the same request. Mention queries are
 * debounced on a main-thread Handler before a user-summary search fills the view's suggestions,
 * and onDestroy cancels whatever is still pending.
 */
package comments

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.text.input.TextFieldValue
import app.compose.extensions.cancelCallbacks
import app.compose.extensions.postDelayed
import app.compose.extensions.replaceAll
import app.core.AlertDialog
import app.core.ItemStateTracker
import app.core.LikeCommentItem
import app.imageviewer.ImageViewerScreen
import app.main.StringIds
import app.member.UserProfileScreen
import app.ui.compose.ZMButtonDefaults
import app.util.getStringResource
import app.util.jsonObjectOf
import app.ixvario.model.Member as UserSummary
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen
import app.screens.Screen
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import app.screens.screenStack

/**
 * likeCommentItem supplies the comments URL and is the item whose count is raised or lowered after
 * a post or delete, while allowMentions is only forwarded to the view.
 */
class CommentsScreen(private val likeCommentItem: LikeCommentItem, private val allowMentions: Boolean) : PagedListScreen<Comment>() {

    private var sendRequest: PostCommentRequest? = null
    private var deleteRequest: DeleteCommentRequest? = null

    /**
     * The view is built on the first read of listView, which returns viewLazy.value.
     */
    private val viewLazy = lazy { CommentsScreenView(context, this, allowMentions) }
    /**
     * Bound to the main looper, so the debounced search runs on the main thread, and onDestroy can
     * cancel it through cancelCallbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var userSearchRequest: PagedListRequest<UserSummary>? = null

    init {
        visibility = Visibility.GONE
    }

    /**
     * Reading listView here creates the view, and every view callback the screen handles is
     * attached at this point.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()

        listView.title = getStringResource(context, StringIds.commentsTitle)

        listView.onSendMessageClicked = this::sendMessage

        listView.onDeleteMessageClicked = this::confirmDeleteMessage

        listView.onUserImageClicked = ::onUserImageClicked
        listView.onUserHeaderClicked = ::onUserHeaderClicked

        listView.onMentionClicked = { userId -> screenStack?.push(UserProfileScreen(userId)) }
        listView.mentionHandler.queryCallback = ::onMentionFilter
    }

    override fun onItemClicked(item: Comment) {
        screenStack?.push(UserProfileScreen(item.user))
    }

    override val listView: CommentsScreenView
        get() = viewLazy.value

    /**
     * Requests pages of 20 comments sorted by "-date", and the page value comes from the base
     * class. When fromStart is true, the list also scrolls back to its first row on success.
     */
    override fun reload(fromStart: Boolean) {
        super.reload(fromStart)

        val baseUrl = likeCommentItem.commentsUrl

        val filters = listOf(
            Pair("sort", "-date")
        )

        val page = page

        val request = PagedListRequest2(
            pageSize = 20,
            page = page,
            path = baseUrl,
            parameters = filters,
            parser = ::parseComment,
            onSuccess = { _, items ->
                onItemsLoaded(fromStart, items)
                if (fromStart) { listView.scrollToIndex = 0 }
            },
            onError = { _, _ -> showRetryAlert(fromStart) }
        )

        this.request = request
    }

    /**
     * The dialog is shown by assigning it to listView.alertHandler, and only the confirm button
     * starts a delete.
     */
    private fun confirmDeleteMessage(comment: Comment) {
        val alert = AlertDialog()
        alert.title = getStringResource(context, StringIds.deleteCommentTitle)
        alert.text = getStringResource(context, StringIds.deleteCommentMessage)
        alert.setConfirmButton(getStringResource(context, StringIds.deleteComment)) { onDeleteConfirmed(comment) }
        alert.buttonColors = { ZMButtonDefaults.destructiveButtonColors() }
        alert.setCancelButton(getStringResource(context, StringIds.cancel), this::onDeleteCancelled)
        listView.alertHandler = alert
    }

    private fun onDeleteCancelled() {

    }

    private fun onDeleteConfirmed(comment: Comment) {
        listView.showFullScreenLoader = true
        startDeleteRequest(comment)
    }

    /**
     * Clears the input only after the server accepted the post, so a failed post keeps the typed
     * text.
     */
    private fun onCommentSent() {
        listView.showFullScreenLoader = false
        ItemStateTracker.incrementCount(likeCommentItem)
        clearNewComment()

        reload(true)
    }

    private fun parseComment(json: JSONObject): Comment {
        return Comment(json)
    }

    private fun clearNewComment() {
        listView.newCommentValue = TextFieldValue(text = "")
    }

    fun sendMessage() {
        listView.showFullScreenLoader = true

        val newCommentValue = listView.newCommentValue
        val newCommentText = newCommentValue.text

        // Blank input undoes the loader set just above and sends nothing.
        if (newCommentText.isNullOrBlank()) { listView.showFullScreenLoader = false; return }

        // Split the comment text into plain text parts and mention parts
        val mentions = JSONArray()
        var startIndex = 0

        // Mentions must be ordered by position and must not overlap, or the substring calls can
        // throw. For example, with "hi @Ann ok" and a mention at 3..6, the parts are text "hi ",
        // mention "@Ann", and then startIndex is 7.
        listView.mentionHandler.mentions.forEach {
            if (startIndex < it.selection.first) {
                mentions.put(jsonObjectOf(
                    "type" to "text",
                    "text" to newCommentText.substring(startIndex, it.selection.first)
                ))
            }

            // Every mention option must be a UserSummary, because any other type throws
            // ClassCastException here.
            val user = it.option as UserSummary
            mentions.put(jsonObjectOf(
                "type" to "mention",
                "userId" to user.id,
                "text" to newCommentText.substring(it.selection)
            ))

            startIndex = it.selection.last + 1
        }

        // Adds the text after the last mention, or the whole text when there are no mentions. In
        // the example, 7 <= 9 adds " ok".
        if (startIndex <= newCommentText.lastIndex) {
            mentions.put(jsonObjectOf(
                "type" to "text",
                "text" to newCommentText.substring(startIndex, newCommentText.length)
            ))
        }

        sendMessageArray(mentions)
    }

    /**
     * Both callbacks capture the same array, so a retry sends exactly the payload that failed.
     */
    fun sendMessageArray(commentToSend: JSONArray) {
        sendRequest = PostCommentRequest(likeCommentItem, commentToSend, { onCommentSent() }, { showSendError(commentToSend) })
    }

    /**
     * Also clears the refresh indicator, so no spinner stays visible behind the dialog.
     */
    private fun showSendError(mentions: JSONArray) {
        listView.showFullScreenLoader = false
        listView.isRefreshing = false

        val alert = AlertDialog()
        alert.title = getStringResource(context, StringIds.errorTitle)
        alert.text = getStringResource(context, StringIds.errorMessage)
        alert.setConfirmButton(getStringResource(context, StringIds.retry)) { retrySend(mentions) }
        alert.setCancelButton(getStringResource(context, StringIds.cancel)) { dismissSendError() }
        listView.alertHandler = alert
    }

    private fun showDeleteError(comment: Comment) {
        listView.showFullScreenLoader = false
        listView.isRefreshing = false

        val alert = AlertDialog()
        alert.title = getStringResource(context, StringIds.errorTitle)
        alert.text = getStringResource(context, StringIds.errorMessage)
        alert.setConfirmButton(getStringResource(context, StringIds.retry)) { retryDelete(comment) }
        alert.setCancelButton(getStringResource(context, StringIds.cancel)) { dismissDeleteError() }
        listView.alertHandler = alert
    }

    private fun dismissSendError() {

    }

    private fun dismissDeleteError() {

    }

    private fun retrySend(mentions: JSONArray) {
        sendMessageArray(mentions)
    }

    private fun retryDelete(comment: Comment) {
        startDeleteRequest(comment)
    }

    private fun startDeleteRequest(comment: Comment) {
        // The success handler is passed by reference, while the error lambda captures the comment
        // so that a retry deletes the same one.
        deleteRequest = DeleteCommentRequest(comment, likeCommentItem, this::onDeleteSuccessful, { showDeleteError(comment) })
    }

    /**
     * Reloads from the start instead of removing the row locally, so the list matches the server.
     */
    private fun onDeleteSuccessful() {
        listView.showFullScreenLoader = false
        ItemStateTracker.decrementCount(likeCommentItem)

        reload(true)
    }

    private fun onUserHeaderClicked(user: UserSummary) {
        screenStack?.push(UserProfileScreen(user))
    }

    private fun onUserImageClicked(user: UserSummary) {
        // Opens the image viewer only when the user has an image URL.
        user.imageUrl?.let { screenStack?.push(ImageViewerScreen(it, false)) }
    }

    /**
     * Cancels the pending requests and the queued search before the base class tears down.
     */
    override fun onDestroy() {
        sendRequest?.cancel()
        deleteRequest?.cancel()
        handler.cancelCallbacks()
        userSearchRequest?.cancel()
        super.onDestroy()
    }

    // Debounces the user search while the mention query is typed
    private fun onMentionFilter(searchFor: String) {
        // Drops both the queued callback and any search already in flight. For example, typing
        // "a", "an" and "ann" less than 500 ms apart triggers only one search, for "ann".
        handler.cancelCallbacks()
        userSearchRequest?.cancel()
        handler.postDelayed(500) { searchUsers(searchFor) }
    }

    private fun searchUsers(searchFor: String) {
        var baseUrl = "userSummaries"

        // An empty query sends no name filter, so the request lists user summaries unfiltered. The
        // query is URL-encoded once, when the URL is built.
        val filters = searchFor.let {
            if (it.isNotEmpty()) {
                listOf(Pair("filter[fullName][LIKE]", it))
            } else { emptyList() }
        }

        userSearchRequest = PagedListRequest2(
            path = baseUrl,
            parameters = filters,
            parser = ::parseUserSummary,
            onSuccess = { page, items -> onMentionResults(page, items) },
            onError = { _, _ -> onMentionError() }
        )
    }

    private fun onMentionResults(page: Int, items: List<Any?>) {
        // Replaces the previous suggestions entirely and keeps only UserSummary items. The page
        // number is not used.
        listView.mentionHandler.suggestionsState.replaceAll(items.filterIsInstance<UserSummary>())
    }

    private fun onMentionError() {

    }

    private fun parseUserSummary(json: JSONObject): UserSummary {
        return UserSummary(json)
    }
}
