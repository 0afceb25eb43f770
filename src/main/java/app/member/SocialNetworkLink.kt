package app.member

import core.Environment
import app.ixvario.model.Member
import nl.fentevex.base.R
import util.ValueParser

data class SocialNetworkLink(
    val url: String,
    val imageRes: Int
) {

    companion object {

        // Always yields all six networks in a fixed order; a missing URL becomes an empty string.
        fun buildLinks(member: Member?): List<SocialNetworkLink> = if (Environment.current.features.socialLinksEnabled && member != null) {
            val linkedIn = member.attributes["linkedInUrl"]?.let { ValueParser.asString(it) }.orEmpty()
            val instagram = member.attributes["instagramUrl"]?.let { ValueParser.asString(it) }.orEmpty()
            val facebook = member.attributes["facebookUrl"]?.let { ValueParser.asString(it) }.orEmpty()
            val x = member.attributes["xUrl"]?.let { ValueParser.asString(it) }.orEmpty()
            val snapchat = member.attributes["snapchatUrl"]?.let { ValueParser.asString(it) }.orEmpty()
            val tikTok = member.attributes["tikTokUrl"]?.let { ValueParser.asString(it) }.orEmpty()
            // Each url is paired with its network's drawable, and entries with an empty url stay
            // in the list.
            listOf(
                SocialNetworkLink(linkedIn, R.drawable.ic_linkedin),
                SocialNetworkLink(instagram, R.drawable.ic_instagram),
                SocialNetworkLink(facebook, R.drawable.ic_facebook),
                SocialNetworkLink(x, R.drawable.ic_x),
                SocialNetworkLink(snapchat, R.drawable.ic_snapchat),
                SocialNetworkLink(tikTok, R.drawable.ic_tiktok)
            )
        } else {
            // With the feature flag off or no member, the list is empty, so PersonalInfoSection
            // hides both its icon row and the separator above it.
            emptyList()
        }
    }
}
