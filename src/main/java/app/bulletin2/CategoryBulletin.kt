package app.bulletin2

/**
 * Category can be reassigned after construction.
 */
open class CategoryBulletin(bulletinType: BulletinType, category: BulletinCategory) : BulletinScreenBase(bulletinType) {
    var category: BulletinCategory = category
    /** Set when the page must load again the next time it is shown; a new page starts stale. */
    var isStale = true
    /** Whether this category's page is the one the board shows. */
    var isVisible = false

    /** A refresh replaces the list from the first page; a later page is appended. */
    fun onBulletinsLoaded(isRefresh: Boolean, count: Int, bulletins: List<Bulletin>) {
        isLoading = false
        if (isRefresh) resetPaging(false)
        onItemsLoaded(pageNumber > 1, count, bulletins)
    }

    /** Runs [action] only once the category has loaded a page. */
    fun doOnReady(action: () -> Unit) {
        if (lastRefreshTime > 0) action()
    }
}
