/*
 * Updates comment and like counts on shared item objects in place and tells listeners about the
 * change. NewsItem changes go to the listeners EventBus holds for NewsItem, and Bulletin changes
 * are posted through EventBus2 with the bulletin's type. Each notification carries a one-element
 * list with the changed item, and items of other types are left unchanged.
 */
package app.core

import app.bulletin2.Bulletin
import app.bulletin2.BulletinItemsUpdatedEvent
import news.NewsItem

object ItemStateTracker {

    /**
     * NewsItem and Bulletin change their commentCount; any other item type is ignored without
     * notification.
     */
    fun incrementCount(item: LikeCommentItem) {
        if (item is NewsItem) {
            item.commentCount = item.commentCount + 1

            EventBus.listeners()[NewsItem::class]?.forEach { it.invoke(listOf(item)) }
        } else if (item is Bulletin) {
            item.commentCount += 1

            // Bulletins notify through EventBus2, while NewsItem listeners are called
            // directly from EventBus.
            EventBus2.post(BulletinItemsUpdatedEvent(item.bulletinType, listOf(item)))
        }
    }

    fun decrementCount(item: LikeCommentItem) {
        if (item is NewsItem) {
            item.commentCount = item.commentCount - 1

            EventBus.listeners()[NewsItem::class]?.forEach { it.invoke(listOf(item)) }
        } else if (item is Bulletin) {
            item.commentCount -= 1

            EventBus2.post(BulletinItemsUpdatedEvent(item.bulletinType, listOf(item)))
        }
    }

    fun toggleState(item: LikeCommentItem) {
        if (item is NewsItem) {
            // The sign comes from liked before it flips, so liked true with likeCount 5 gives 4
            // and liked false.
            item.likeCount += if (item.liked) -1 else 1
            item.liked = !item.liked

            EventBus.listeners()[NewsItem::class]?.forEach { it.invoke(listOf(item)) }
        }
    }
}
