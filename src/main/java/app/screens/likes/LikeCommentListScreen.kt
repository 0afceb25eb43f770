package app.screens.likes

import app.core.LikeCommentItem
import app.main.R
import app.member.UserProfileScreen
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen

/**
 * The members who liked an item, or reacted to it with their reaction shown: GET the item's
 * likesUrl page by page. A tap opens the member's profile.
 */
class LikeCommentListScreen(private val item: LikeCommentItem, private val showReactionTypes: Boolean) : PagedListScreen<Any>() {

    override val listView: LikesScreenView by lazy { LikesScreenView(context, this, showReactionTypes) }

    override fun installInsetsListener() {
        super.installInsetsListener()
        listView.title = getStringResource(context, if (showReactionTypes) R.string.reactions_title else R.string.likes_title)
    }

    override fun reload(clear: Boolean) {
        super.reload(clear)
        request = PagedListRequest2(
            page = page,
            path = item.likesUrl,
            parser = LikeItem::parse,
            onSuccess = { _, likes -> onItemsLoaded(clear, likes) },
            onError = { _, _ -> showRetryAlert(clear) },
        )
    }

    override fun onItemClicked(item: Any) {
        parentContainer?.push(UserProfileScreen((item as LikeItem).userSummary))
    }
}
