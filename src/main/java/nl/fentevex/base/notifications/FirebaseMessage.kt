/*
 * Holds one push payload as non-null strings plus an unread count. It is built from either a JSON
 * object or a RemoteMessage data map through one shared builder, which substitutes "" for a
 * missing key and 0 for a missing or non-numeric count. The class is Parcelable so it can travel
 * as an Intent extra, which means writeToParcel and FirebaseMessageCreator must agree on field
 * order. The type string chooses the notification channel and the category flags. equals, hashCode
 * and toString are written out by hand over all thirteen fields.
 */
package nl.fentevex.base.notifications

import android.os.Parcel
import android.os.Parcelable
import util.getStringOrNull
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate")
class FirebaseMessage(

    val title: String,
    val message: String,
    val type: String,
    val itemType: String,
    val itemId: String,
    private val commentId: String,
    private val houseId: String,
    val senderId: String,
    val userId: String,
    val unreadCount: Int,
    val applicantId: String,
    val vacancyId: String,
    val chatId: String,

) : Parcelable {

    /**
     * Any unlisted type, including "" from a missing key, falls back to general_channel_id, the
     * same channel that "news" uses.
     */
    val channelId : String
        get() = when (type) {
            "chugReceived"              -> "chug_channel_id"
            "congratulationReceived"    -> "congratulation_channel_id"
            "news"                      -> "general_channel_id"
            "commentMention"            -> "commented_mention_channel_id"
            "postCommented"             -> "post_commented_channel_id"
            "postLiked"                 -> "post_liked_channel_id"
            "userBirthday"              -> "user_birthday_channel_id"
            else -> "general_channel_id"
        }

    /**
     * True only for the single type "datingNewMatch".
     */
    val isDrasaLix : Boolean
        get() = listOf("datingNewMatch").contains(type)

    @Suppress("unused")
    val isBelraRexType : Boolean
        get() = belraRexTypes.contains(type)

    /**
     * Reads values in exactly the order writeToParcel writes them: nine strings, the int count,
     * then three strings. The !! holds because every string field is non-null when written.
     */
    class FirebaseMessageCreator : Parcelable.Creator<FirebaseMessage> {

        override fun createFromParcel(parcel: Parcel): FirebaseMessage {
            return FirebaseMessage(
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readInt(),      parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!
            )
        }

        // Returns an array of the given size with every slot null.
        override fun newArray(size: Int): Array<FirebaseMessage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FirebaseMessage> = FirebaseMessageCreator()

        /**
         * Read only by isBelraRexType.
         */
        val belraRexTypes = listOf("belraRexEventRegistrationAccepted", "belraRexEventRegistrationRejected", "belraRexNewEventRegistration")

        fun fromJson(jsonObject: JSONObject) : FirebaseMessage {
            // Each key goes through getStringOrNull, and build turns any null result into "".
            return build { key -> jsonObject.getStringOrNull(key) }
        }
        fun fromRemoteMessage(remoteMessage: RemoteMessage) : FirebaseMessage {
            // The data map yields null for an absent key, and build then replaces that null with
            // "".
            return build { key -> remoteMessage.data[key] }
        }
        /**
         * valueOf hides the source, so both factories share one key list and the same defaults.
         * For example, a payload with only "title" produces a message whose other strings are all
         * "" and whose count is 0.
         */
        private fun build(valueOf: (String) -> String?) : FirebaseMessage {
            val title =         valueOf("title")           ?: ""
            val message =       valueOf("message")         ?: ""
            val type =          valueOf("type")            ?: ""
            val itemType =      valueOf("itemType")        ?: ""
            val itemId =        valueOf("itemId")          ?: ""
            val commentId =     valueOf("commentId")       ?: ""
            val houseId =       valueOf("houseId")         ?: ""
            val senderId =      valueOf("senderId")        ?: ""
            val userId =        valueOf("userId")          ?: ""
            // The count is read from the "unreadNumber" key. "7" gives 7, while "abc", "" or an
            // absent key all give 0.
            val unreadCount =   (valueOf("unreadNumber") ?: "").toIntOrNull() ?: 0
            val applicantId =   valueOf("applicantId")     ?: ""
            val vacancyId =     valueOf("vacancyId")       ?: ""
            val chatId =        valueOf("chatId")          ?: ""
            return FirebaseMessage(title, message, type, itemType, itemId, commentId, houseId, senderId, userId, unreadCount, applicantId, vacancyId, chatId)
        }
    }

    /**
     * Only strings and an int are written, so no special contents such as file descriptors are
     * reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares every field, including the private commentId and houseId, so two messages differing
     * only in those are unequal.
     */
    override fun equals(other: Any?) : Boolean {
        if (this === other) return true
        if (other !is FirebaseMessage) return false
        if (title != other.title) return false
        if (message != other.message) return false
        if (type != other.type) return false
        if (itemType != other.itemType) return false
        if (itemId != other.itemId) return false
        if (commentId != other.commentId) return false
        if (houseId != other.houseId) return false
        if (senderId != other.senderId) return false
        if (userId != other.userId) return false
        if (unreadCount != other.unreadCount) return false
        if (applicantId != other.applicantId) return false
        if (vacancyId != other.vacancyId) return false
        if (chatId != other.chatId) return false
        return true
    }
    override fun hashCode(): Int {
        // Combines the same thirteen fields as equals with the usual multiplier of 31, so equal
        // messages always hash equally.
        var result = title.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + itemType.hashCode()
        result = 31 * result + itemId.hashCode()
        result = 31 * result + commentId.hashCode()
        result = 31 * result + houseId.hashCode()
        result = 31 * result + senderId.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + unreadCount.hashCode()
        result = 31 * result + applicantId.hashCode()
        result = 31 * result + vacancyId.hashCode()
        result = 31 * result + chatId.hashCode()
        return result
    }
    override fun toString(): String {
        return "FirebaseMessage(" +
                "title=$title, " +
                "message=$message, " +
                "type=$type, " +
                "itemType=$itemType, " +
                "itemId=$itemId, " +
                "commentId=$commentId, " +
                "houseId=$houseId, " +
                "senderId=$senderId, " +
                "userId=$userId, " +
                "unreadCount=$unreadCount, " +
                "applicantId=$applicantId, " +
                "vacancyId=$vacancyId, " +
                "chatId=$chatId" +
            ")"
    }
    /**
     * This order is the parcel layout that FirebaseMessageCreator reads back. Adding, removing or
     * reordering a field means changing both places together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(message)
        dest.writeString(type)
        dest.writeString(itemType)
        dest.writeString(itemId)
        dest.writeString(commentId)
        dest.writeString(houseId)
        dest.writeString(senderId)
        dest.writeString(userId)
        dest.writeInt(unreadCount)
        dest.writeString(applicantId)
        dest.writeString(vacancyId)
        dest.writeString(chatId)
    }
}
