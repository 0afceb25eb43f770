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

    // Avatar placeholder
    val avatarPlaceholderRes: Int = Icons.placeholder,
) {
    /**
     * Equal when all five resource ids match. A new image property must be added here and in
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ThemeImages) return false
        return appBarLogoRes == other.appBarLogoRes &&
                placeholderRes == other.placeholderRes &&
                mapMarkerRes == other.mapMarkerRes &&
                homePinRes == other.homePinRes &&
                avatarPlaceholderRes == other.avatarPlaceholderRes
    }

    override fun hashCode(): Int {
        var result = appBarLogoRes
        result = 31 * result + placeholderRes
        result = 31 * result + mapMarkerRes
        result = 31 * result + homePinRes
        result = 31 * result + avatarPlaceholderRes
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
                "homePinRes=$homePinRes, " +
                "avatarPlaceholderRes=$avatarPlaceholderRes" +
                ")"
    }
}
