/*
 * Models a bulletin parsed from a JSON object and exposes it to like and comment code through the
 * LikeCommentItem contract. The companion parse reads id, title, createdAt and category with the
 * OrThrow getters, fills the optional fields with defaults, and throws JSONException itself when
 * the owner is missing or unusable. Owner.create uses the separate ownerType field to choose a
 * user or ixvario owner, and the display getters branch on that subclass. The reaction, reaction
 * counts and comment count are mutable so callers can update a bulletin in place.
 */
package app.bulletin2

import app.ixvario.model.Member
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.parseJsonArray
import app.compose.extensions.parseObject
import app.core.LikeCommentItem
import app.json.JsonParser
import app.util.getBooleanOrThrow
import app.util.getIntOrThrow
import app.util.getJsonArrayOrNull
import app.util.getJsonObjectOrNull
import app.util.getJsonObjectOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import app.util.getStringOrNull
import ixvario.screen.IxvarioItem
import java.time.OffsetDateTime
import org.json.JSONException
import org.json.JSONObject
import app.util.getStringOrDefault

class Bulletin(
    val id: String,
    val title: String,
    val createdAt: Long,
    val offsetDateTime: OffsetDateTime,
    val text: String,
    val createdAtDisplay: String,
    val media: List<BulletinMedia>,
    var reaction: ReactionType?,
    var reactionCounts: ReactionCounts,
    var commentCount: Int,
    val category: BulletinCategory,
    val canDelete: Boolean,
    val owner: Owner,
    val user: Member?,
    val bulletinType: BulletinType
) : LikeCommentItem {
    companion object : JsonParser<Bulletin> {
        override fun parse(jsonObject: JSONObject): Bulletin {
            // Read once, so the raw seconds and the OffsetDateTime built from them always agree.
            val createdAt = jsonObject.getLongOrThrow("createdAt")

            return Bulletin(
                id = jsonObject.getStringOrThrow("id"),
                title = jsonObject.getStringOrThrow("title"),
                createdAt = createdAt,
                offsetDateTime = createdAt.fromEpochSeconds(),
                text = jsonObject.getStringOrDefault("description", ""),
                createdAtDisplay = jsonObject.getStringOrDefault("createdAtDisplay", ""),
                media = jsonObject.getJsonArrayOrNull("media")
                    ?.parseJsonArray(BulletinMedia)
                    ?: emptyList(),
                reaction = ReactionType.findByWireName(jsonObject.getStringOrNull("reaction")),
                reactionCounts = jsonObject.getJsonObjectOrNull("reactionCounts")
                    ?.parseObject(ReactionCounts)
                        ?: ReactionCounts(jsonObject.getIntOrThrow("likeCount", 0)),
                commentCount = jsonObject.getIntOrThrow("commentCount", 0),
                category = BulletinCategory(jsonObject.getJsonObjectOrThrow("category")),
                canDelete = jsonObject.getBooleanOrThrow("canDelete", false),
                owner = jsonObject.getJsonObjectOrNull("owner")
                    ?.let { Owner.create(jsonObject.getStringOrDefault("ownerType", ""), it) }
                    ?: throw JSONException("owner not found"),
                user = jsonObject.getJsonObjectOrNull("user")?.parseObject(Member),

                bulletinType = when (jsonObject.getStringOrNull("bulletinType")) {
                    "bulletin" -> BulletinType.Bulletin
                    "bulletin2" -> BulletinType.Bulletin2
                    else -> BulletinType.Bulletin
                }
            )
        }
    }

    /**
     * True only for the Like reaction; any other reaction, or none, counts as not liked.
     */
    override val isLiked: Boolean
        get() = reaction == ReactionType.Like
    /**
     * For id "42" this is the type's urlPath followed by "/42/comments".
     */
    override val commentsUrl: String
        get() = "${bulletinType.urlPath}/$id/comments"
    override val likesUrl: String
        get() = "${bulletinType.urlPath}/$id/reactions"

    /**
     * Image is the only type BulletinMedia can parse, so this keeps every parsed item. It is
     * filtered again on each access.
     */
    val images: List<BulletinMedia> get() = media.filter { it.type == BulletinMedia.BulletinMediaType.Image }
    val firstImageUrl: String? get() = images.firstOrNull()?.url

    /**
     * No else branch is needed because Owner is sealed and these are its two subclasses.
     */
    val ownerName: String get() = when (owner) {
        is UserOwner -> owner.user.displayName
        is IxvarioOwner -> owner.ixvario.heading
    }
    val ownerImageUrl: String? get() = when (owner) {
        is UserOwner -> owner.user.imageUrl
        is IxvarioOwner -> owner.ixvario.imageUri
    }

    sealed class Owner(private val ownerType: OwnerType) {
        companion object {
            // Returns null for an unknown owner type or an owner that fails to parse
            fun create(ownerTypeString: String, jsonObject: JSONObject): Owner? {
                // Matching is exact and case-sensitive, so "USER" or "" returns null.
                val ownerType = OwnerType.values().firstOrNull { it.value == ownerTypeString } ?: return null
                return try {
                    when (ownerType) {
                        OwnerType.USER -> UserOwner(ownerType, jsonObject)
                        OwnerType.IXVARIO -> IxvarioOwner(ownerType, jsonObject)
                    }
                } catch (e: JSONException) {
                    null
                }
            }
        }
    }

    enum class OwnerType(val value: String) {
        USER("user"),
        IXVARIO("ixvario")
    }

    class UserOwner(type: OwnerType, jsonObject: JSONObject) : Owner(type) {
        /**
         * Built eagerly with the owner, so a JSONException raised here becomes null in create.
         */
        val user = Member(jsonObject)
    }

    /**
     * Parses the ixvario item eagerly, so a bad payload throws here and create() returns null.
     */
    class IxvarioOwner(type: OwnerType, jsonObject: JSONObject) : Owner(type) {
        val ixvario = IxvarioItem.create(jsonObject)
    }
}

/**
 * An alias, not a new type: BulletinItem and Bulletin are interchangeable.
 */
typealias BulletinItem = Bulletin
