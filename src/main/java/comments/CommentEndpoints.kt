package comments

import app.core.LikeCommentItem

/**
 * Comment and like endpoints for the item with the given id under an API path.
 */
internal class CommentEndpoints(id: String, apiPath: String) : LikeCommentItem {

    override val isLiked = false

    /**
     * For example, id "42" under apiPath "posts" gives "posts/42/comments".
     */
    override val commentsUrl: String = "$apiPath/$id/comments"

    override val likesUrl: String = "$apiPath/$id/likes"
}
