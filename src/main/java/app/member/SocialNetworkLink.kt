/*
 * Pairs a profile URL with the drawable resource for its icon, and builds a member's list of such
 * pairs from the member's string attributes. PersonalInfoSection renders this list as icon
 * buttons.
 */
package app.member

import app.core.AppConfig
import app.ixvario.model.Member
import app.R
import app.json.JsonValues

data class SocialNetworkLink(
    val url: String,
    val imageRes: Int
) {

    companion object {

        // Always yields all six networks in a fixed order; a missing URL becomes an empty string.
        fun buildLinks(member: Member?): List<SocialNetworkLink> = if (AppConfig.currentUserSettings.profileConfig.showSocialIcons && member != null) {
            // Each value is read by key and converted with JsonValues.asString; if the key is
            // missing or the conversion gives null, the result is an empty string and the entry
            // stays in the list.
            val linkedIn = member.attributes["linkedInUrl"]?.let { JsonValues.asString(it) }.orEmpty()
            val instagram = member.attributes["instagramUrl"]?.let { JsonValues.asString(it) }.orEmpty()
            val facebook = member.attributes["facebookUrl"]?.let { JsonValues.asString(it) }.orEmpty()
            val x = member.attributes["xUrl"]?.let { JsonValues.asString(it) }.orEmpty()
            val snapchat = member.attributes["snapchatUrl"]?.let { JsonValues.asString(it) }.orEmpty()
            val tikTok = member.attributes["tikTokUrl"]?.let { JsonValues.asString(it) }.orEmpty()
            listOf(
                SocialNetworkLink(linkedIn, R.drawable.ic_linkedin),
                SocialNetworkLink(instagram, R.drawable.ic_instagram),
                SocialNetworkLink(facebook, R.drawable.ic_facebook),
                SocialNetworkLink(x, R.drawable.ic_x),
                SocialNetworkLink(snapchat, R.drawable.ic_snapchat),
                SocialNetworkLink(tikTok, R.drawable.ic_tiktok)
            )
        } else {
            // Returned when the profile setting hides social icons or there is no member, which
            // makes PersonalInfoSection skip both the icon row and the divider before it.
            emptyList()
        }
    }
}
