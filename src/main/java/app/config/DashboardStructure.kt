/*
 * Turns a JSON array into an ordered list of dashboard items and precomputes, once at
 * construction, a Boolean for each section type saying whether that type appears anywhere in the
 * list. Since the list is a read-only val, these flags stay in step with it, and an empty
 * structure reports false for every flag.
 */
package app.config

import app.compose.extensions.mapJsonObjects
import org.json.JSONArray
import org.json.JSONObject

class DashboardStructure(val list: List<DashboardStructureItem> = emptyList()) {
    val itemTypes = list.map { item -> item.type }

    val hasBanner1 = itemTypes.contains(DashboardStructureType.Banner1)

    val hasBanner2 = itemTypes.contains(DashboardStructureType.Banner2)

    val hasBanner3 = itemTypes.contains(DashboardStructureType.Banner3)

    val hasBanner4 = itemTypes.contains(DashboardStructureType.Banner4)

    val hasBanner5 = itemTypes.contains(DashboardStructureType.Banner5)

    /**
     * True when at least one of the five banner types is present; for example, a list holding only
     * Banner3 gives true.
     */
    val hasAnyBanner = hasBanner1 || hasBanner2 || hasBanner3 || hasBanner4 || hasBanner5

    val hasNews = itemTypes.contains(DashboardStructureType.News)

    val hasCalendar = itemTypes.contains(DashboardStructureType.Calendar)

    val hasPhotoAlbums = itemTypes.contains(DashboardStructureType.PhotoAlbums)

    val hasBulletin = itemTypes.contains(DashboardStructureType.Bulletin)

    val hasBulletin2 = itemTypes.contains(DashboardStructureType.Bulletin2)

    val hasHouseBanner = itemTypes.contains(DashboardStructureType.HouseBanner)

    val hasBirthdays = itemTypes.contains(DashboardStructureType.Birthdays)

    val hasMap = itemTypes.contains(DashboardStructureType.Map)

    val hasShop = itemTypes.contains(DashboardStructureType.Shop)

    val hasShop2 = itemTypes.contains(DashboardStructureType.Shop2)

    val hasCareer = itemTypes.contains(DashboardStructureType.Career)

    val hasDeals = itemTypes.contains(DashboardStructureType.Deals)

    val hasPoll = itemTypes.contains(DashboardStructureType.Poll)

    val hasSuspensions = itemTypes.contains(DashboardStructureType.Suspensions)

    companion object {
        // Every object in the array is kept in order with no limit on count, unlike the bottom
        // bar; duplicate types are kept and simply set the same flag.
        fun parse(jsonArray: JSONArray): DashboardStructure {
            val items = jsonArray.mapJsonObjects(convert = ::parseItem)
            return DashboardStructure(items)
        }

        private fun parseItem(jsonObject: JSONObject): DashboardStructureItem = DashboardStructureItem.parse(jsonObject)
    }
}
