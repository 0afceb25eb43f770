package ui.theme

import app.main.Icons

/**
 * Image resources for the app theme.
 */
class ThemeImages(
    // App bar logo icon
    val appBarLogoRes: Int = Icons.appBarLogo,

    // Generic placeholder image
    val placeholderRes: Int = Icons.placeholder,

    // Map marker
    val mapMarkerRes: Int = Icons.mapMarker,

    // Home map pin marker
    val homePinRes: Int = Icons.homePin,
) {
    /**
     * Equal when all four resource ids match. A new image property must be added here and in
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ThemeImages) return false
        return appBarLogoRes == other.appBarLogoRes &&
                placeholderRes == other.placeholderRes &&
                mapMarkerRes == other.mapMarkerRes &&
                homePinRes == other.homePinRes
    }

    override fun hashCode(): Int {
        // Ids 1, 2, 3, 4 give ((1*31+2)*31+3)*31+4 = 31810.
        var result = appBarLogoRes
        result = 31 * result + placeholderRes
        result = 31 * result + mapMarkerRes
        result = 31 * result + homePinRes
        return result
    }

    /**
     * Lists the raw resource ids in declaration order.
     */
    override fun toString(): String {
        return "FentevexImages(" +
                "appBarLogoRes=$appBarLogoRes, " +
                "placeholderRes=$placeholderRes, " +
                "mapMarkerRes=$mapMarkerRes, " +
                "homePinRes=$homePinRes" +
                ")"
    }
}
