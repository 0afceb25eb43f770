package app.bulletin2

import app.core.AppContextProvider
import app.main.R
import app.util.getStringResource

/**
 * The two bulletin boards. [urlPath] is the API path of a board's bulletins and the value of a
 * bulletin's "bulletinType"; only the first board lets a member post on behalf of one of their items.
 */
enum class BulletinType(val urlPath: String, private val labelId: Int, val supportsSender: Boolean) {
    Bulletin("bulletin", R.string.bulletin_items_title, true),
    Bulletin2("bulletin2", R.string.bulletin2_items_title, false);

    /** The board's categories (id, title, unread). */
    val categoriesUrl: String get() = "$urlPath/categories"

    val label: String get() = getStringResource(AppContextProvider.context, labelId)
}
