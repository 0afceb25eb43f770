/*
 * Builds a more-menu entry from a JSON object by reading its id, title and type string. The type
 * string becomes one case of a sealed type. Kinds that need more data read extra keys into that
 * case, so the entry's whole config is resolved at construction. Any read that fails, or any
 * unknown type, ends construction with an exception instead of giving a half-built item.
 */
package app.more

import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

class MoreMenuItem(jsonObject: JSONObject) {

    val itemId = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title")
    /**
     * Assigned in init; itemId and title are declared first, so they are read before the type and
     * their errors come first.
     */
    val type: MenuItemType

    init {
        // Lowercased before matching, so "TextPage" and "textpage" both give TextPage.
        val typeString = jsonObject.getStringOrThrow("type").lowercase()
        // Only four kinds read extra keys: textpage, pdf, form and webview; imageUrl is the only
        // one read with getStringOrNull. Any string not listed, such as "shop3", reaches else and
        // throws JSONException, so one bad entry fails the whole item.
        type = when (typeString) {
            "bulletin" -> MenuItemType.BulletinType
            "dating" -> MenuItemType.DatingType
            "textpage" -> MenuItemType.TextPage(
                jsonObject.getStringOrThrow("description"),
                jsonObject.getStringOrNull("imageUrl")
            )
            "ixvario" -> MenuItemType.IxvarioType
            "photoalbum" -> MenuItemType.PhotoAlbumType
            "profile" -> MenuItemType.ProfileType
            "calendar" -> MenuItemType.CalendarType
            "map" -> MenuItemType.MapType
            "pdf" -> MenuItemType.PDF(jsonObject.getStringOrThrow("url"))
            "form" -> MenuItemType.Form(jsonObject.getStringOrThrow("formId"))
            "list" -> MenuItemType.ListType
            "news" -> MenuItemType.NewsType
            "shop" -> MenuItemType.ShopType
            "suspension" -> MenuItemType.SuspensionType
            "deals" -> MenuItemType.DealsType
            "shop2" -> MenuItemType.Shop2Type
            "normezo" -> MenuItemType.NormezoType
            "anonymousmessage" -> MenuItemType.AnonymousMessageType
            "careers" -> MenuItemType.CareersType
            "belrarex" -> MenuItemType.BelrarexType
            "documents" -> MenuItemType.DocumentsType
            "roomreservation" -> MenuItemType.RoomReservationType
            "webview" -> MenuItemType.WebView(jsonObject.getStringOrThrow("url"))
            "bulletin2" -> MenuItemType.Bulletin2Type
            "braroren" -> MenuItemType.BraroRenType
            "priviria" -> MenuItemType.PriviriaType
            else -> throw JSONException("Unknown more menu item type: $typeString")
        }
    }

    /**
     * Sealed, so a when over it can list every case without else. Kinds with no extra data are
     * singleton objects compared by identity. TextPage, PDF, Form and WebView are data classes
     * carrying the values read in init.
     */
    sealed interface MenuItemType {
        object BulletinType: MenuItemType
        object DatingType: MenuItemType
        data class TextPage(val descriptionText: String, val imageUrl: String?): MenuItemType
        object IxvarioType: MenuItemType
        object PhotoAlbumType: MenuItemType
        object ProfileType: MenuItemType
        object CalendarType: MenuItemType
        object MapType: MenuItemType
        data class PDF(val url: String): MenuItemType
        data class Form(val formId: String): MenuItemType
        object ListType: MenuItemType
        object NewsType: MenuItemType
        object ShopType: MenuItemType
        object DealsType: MenuItemType
        object SuspensionType: MenuItemType
        object Shop2Type: MenuItemType
        object NormezoType: MenuItemType
        object AnonymousMessageType: MenuItemType
        object CareersType: MenuItemType
        object BelrarexType: MenuItemType
        object DocumentsType: MenuItemType
        object RoomReservationType: MenuItemType
        data class WebView(val url: String): MenuItemType
        object Bulletin2Type: MenuItemType
        object BraroRenType: MenuItemType
        object PriviriaType: MenuItemType
    }
}
