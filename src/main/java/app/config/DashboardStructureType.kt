/*
 * Lists the kinds of dashboard sections and maps their lowercase JSON names to enum values.
 * Parsing is strict: any unknown name throws instead of being skipped.
 */
package app.config

import org.json.JSONException

enum class DashboardStructureType {
    Banner1,
    Banner2,
    Banner3,
    Banner4,
    Banner5,
    News,
    Calendar,
    PhotoAlbums,
    Bulletin,
    Bulletin2,
    HouseBanner,
    Birthdays,
    Map,
    Shop,
    Shop2,
    Career,
    Deals,
    Poll,
    Suspensions;

    companion object {
        /**
         * Expects an already lowercased name, so "News" would throw here;
         * DashboardStructureItem.parse does the lowercasing. Some keys differ from the constant
         * names, e.g. "mapbanner" gives Map and "careers" gives Career. Any other string throws
         * JSONException, so one bad entry fails the caller's parse like malformed JSON.
         */
        fun parse(type: String): DashboardStructureType {
            return when (type) {
                "banner1" -> Banner1
                "banner2" -> Banner2
                "banner3" -> Banner3
                "banner4" -> Banner4
                "banner5" -> Banner5
                "news" -> News
                "calendar" -> Calendar
                "photoalbums" -> PhotoAlbums
                "bulletin" -> Bulletin
                "bulletin2" -> Bulletin2
                "housebanner" -> HouseBanner
                "mapbanner" -> Map
                "shop" -> Shop
                "shop2" -> Shop2
                "careers" -> Career
                "birthdays" -> Birthdays
                "deals" -> Deals
                "poll" -> Poll
                "suspensions" -> Suspensions
                else -> throw JSONException("Type $type not found in DashboardStructureType")
            }
        }
    }
}
