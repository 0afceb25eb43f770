/*
 * Lets the user pick a news item from the paged "news" list. Selection starts with the given item
 * when it is non-null, and the callback receives the first entry of the selected list. Each reload
 * builds a request for the current page, and its success and error handlers receive the same
 * append flag.
 */
package push.newspicker

import app.picker.ItemSelectionScreen
import app.util.getStringResource
import app.main.StringIds
import news.NewsItem
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

/**
 * News picker built on [ItemSelectionScreen] for pagination, selection tracking
 * and list view instantiation; reports the first selected news item.
 */
class NewsPickerScreen(
    selectedNews: NewsItem?,
    private val onNewsSelected: (NewsItem) -> Unit
) : ItemSelectionScreen(
    toggleOnRepeat = true,
    selectedItems = listOfNotNull(selectedNews).toMutableList(),
    onSelected = { selected -> onNewsSelected(selected.first() as NewsItem) }
) {

    // Created on first access and reused afterwards.
    override val listView: NewsPickerListView by lazy { NewsPickerListView(context, this) }

    override fun installInsetsListener() {
        super.installInsetsListener()
        // The title is set after the superclass has installed its listener.
        listView.title = getStringResource(context, StringIds.newsPickerTitle)
    }

    //region Data Loading

    override fun reload(append: Boolean) {
        // The request built below reads page after super.reload has run.
        super.reload(append)

        request = PagedListRequest2(
            page = page,
            path = "news",
            parser = { json -> parseNewsItem(json) },
            onSuccess = { _, items -> onItemsLoaded(append, items) },
            onError = { _, _ -> showRetryAlert(append) }
        )
    }

    // Each JSON object from the response becomes one NewsItem through its constructor.
    private fun parseNewsItem(json: JSONObject): NewsItem {
        return NewsItem(json)
    }

    //endregion

}
