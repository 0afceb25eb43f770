/*
 * Builds a home-screen banner model from a JSON object, reading display fields directly and
 * choosing a BannerType variant from the lowercased "type" string. Variants that carry data read
 * their own extra keys: "url", "moreMenuItem" or "linkList". BannerSubItem reuses the same pattern
 * for entries of a link list, with a smaller set of actions. Any unrecognised type string throws
 * JSONException, so one bad banner fails the whole construction instead of giving a partial
 * object.
 */
package app.ixvario.model

import app.compose.extensions.mapJsonObjects
import app.more.MoreMenuItem
import app.util.getIntOrThrow
import app.util.getJsonArrayOrThrow
import app.util.getJsonObjectOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

class Banner(jsonObject: JSONObject) {
    private val id = jsonObject.getStringOrThrow("id")
    /**
     * Display strings pass an empty-string fallback, while "id", "sortOrder" and "type" use the
     * single-argument reads.
     */
    val title = jsonObject.getStringOrThrow("title", "")
    val subtitle = jsonObject.getStringOrThrow("subtitle", "")
    val buttonText = jsonObject.getStringOrThrow("buttonText", "")
    val imageUrl = jsonObject.getStringOrNull("imageUrl")
    val backgroundColorCode = jsonObject.getStringOrThrow("backgroundColorCode", "")
    val fontColorCode = jsonObject.getStringOrThrow("fontColorCode", "")
    val sortOrder = jsonObject.getIntOrThrow("sortOrder")
    /**
     * Matching is case-insensitive: "LinkList", "linklist" and "LINKLIST" all reach the "linklist"
     * branch.
     */
    val type: BannerType = when (jsonObject.getStringOrThrow("type").lowercase()) {
        "external" -> {
            // Only this branch reads "url"; for other types that key is never looked at.
            BannerType.External(
                jsonObject.getStringOrThrow("url"),
            )
        }

        "moremenuitem" -> {
            BannerType.Menu(
                MoreMenuItem(
                    jsonObject.getJsonObjectOrThrow("moreMenuItem"),
                ),
            )
        }

        "normezo" -> {
            BannerType.NormezoType
        }

        "contributionstatus" -> {
            BannerType.ContributionStatusType
        }

        "lustrum" -> {
            BannerType.LustrumType
        }

        "belrarex" -> {
            BannerType.BelraRexType
        }

        "linklist" -> {
            // Reads linkList.links and builds a BannerSubItem from each object, so a sub-item with
            // an unknown type throws out of this whole Banner.
            BannerType.LinkList(
                jsonObject.getJsonObjectOrThrow("linkList").getJsonArrayOrThrow("links").mapJsonObjects {
                    BannerSubItem(it)
                },
            )
        }

        "braroren" -> {
            BannerType.BraroRenType
        }

        "dating" -> {
            BannerType.DatingType
        }

        "priviria" -> {
            BannerType.PriviRiaType
        }

        else -> {
            // Unlike the plain string fields, an unknown type has no fallback and stops parsing.
            throw JSONException("Unknown banner type")
        }
    }

    /**
     * One entry of a LinkList banner; it accepts only the "external" and "moremenuitem" types, so
     * values such as "dating" that are valid for a Banner throw here.
     */
    class BannerSubItem(jsonObject: JSONObject) {
        private val id = jsonObject.getStringOrThrow("id")
        private val sortOrder = jsonObject.getIntOrThrow("sortOrder")
        val title = jsonObject.getStringOrThrow("title")
        val backgroundColorCode = jsonObject.getStringOrThrow("backgroundColorCode", "")
        val fontColorCode = jsonObject.getStringOrThrow("fontColorCode", "")
        /**
         * Lowercased like the outer type, so "External" also selects the External action.
         */
        val action: BannerSubItemAction = when (jsonObject.getStringOrThrow("type").lowercase()) {
            "external" -> {
                BannerSubItemAction.External(
                    jsonObject.getStringOrThrow("url"),
                )
            }

            "moremenuitem" -> {
                BannerSubItemAction.Menu(
                    MoreMenuItem(
                        jsonObject.getJsonObjectOrThrow("moreMenuItem"),
                    ),
                )
            }

            else -> {
                throw JSONException("Unknown banner type")
            }
        }

        sealed interface BannerSubItemAction {
            data class Menu(val moreMenuItem: MoreMenuItem) : BannerSubItemAction
            data class External(val url: String) : BannerSubItemAction
        }
    }

    /**
     * Data classes hold what their branch parsed, while the objects are bare markers whose content
     * is not read from this JSON.
     */
    sealed interface BannerType {
        data class External(
            val url: String,
        ) : BannerType

        data class Menu(
            val moreMenuItem: MoreMenuItem,
        ) : BannerType

        object NormezoType : BannerType
        object ContributionStatusType : BannerType
        object LustrumType : BannerType
        object BelraRexType : BannerType
        data class LinkList(val links: List<BannerSubItem>) : BannerType
        object BraroRenType : BannerType
        object DatingType : BannerType
        object PriviRiaType : BannerType
    }
}
