package app.core

/** An item that can be liked and commented on, with the API paths of its likes and comments. */
interface LikeCommentItem {
    val isLiked: Boolean

    val commentsUrl: String

    val likesUrl: String
}
