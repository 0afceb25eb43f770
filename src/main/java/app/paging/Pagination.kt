package app.paging

/**
 * Decides whether a paged list may load another page after a page arrived.
 */
object Pagination {
    // PagedListRequest2 asks for 20 items per page by default.
    private const val PAGE_SIZE = 20

    /**
     * totalCount is the response's "count", or -1 when the response has none. With a total, more
     * items follow while fewer are loaded; without one, only a full page hints at another.
     */
    fun hasMoreItems(pageItemCount: Int, loadedItemCount: Int, totalCount: Int): Boolean =
        if (totalCount >= 0) loadedItemCount < totalCount else pageItemCount >= PAGE_SIZE
}
