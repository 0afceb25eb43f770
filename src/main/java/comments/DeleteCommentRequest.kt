package comments

import app.core.LikeCommentItem
import nl.fentevex.base.networking.requests.JsonRequest3
import org.json.JSONObject

/**
 * Deletes [comment] from the comments of [likeCommentItem]; the response body is not read.
 */
class DeleteCommentRequest(
    comment: Comment,
    likeCommentItem: LikeCommentItem,
    onSuccess: () -> Unit,
    onFailure: () -> Unit,
) : JsonRequest3(
    path = "${likeCommentItem.commentsUrl}/${comment.id}",
    method = { delete(it) },
    body = JSONObject(),
    onSuccess = onSuccess,
    failure = { _, _ -> onFailure() },
)
