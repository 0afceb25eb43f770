/*
 * Wraps a single NewsItem in an immutable holder object.
 */
package news2

import news.NewsItem

class NewsItemHolder(
    val newsItem: NewsItem
)
