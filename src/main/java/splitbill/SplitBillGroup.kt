/*
 * Models a split-bill group and builds it from JSON. SplitBillGroupParser parses the users array
 * into members and splits them into per-status lists, then passes any transactions object to
 * SplitBillTransactionsParser, which parses products with SplitBillProductParser. Equality,
 * hashing and toString are written out by hand over the constructor properties, so the derived
 * display strings never take part in comparisons. Most fields fall back when absent. An
 * unrecognised status, or a transactions object without a date, makes the whole group parse throw
 * JSONException.
 */
package splitbill

import app.compose.extensions.formatCurrency
import app.compose.extensions.formatLocalizedDateTime
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.parseJsonArray
import app.util.getBooleanOrThrow
import app.util.getDoubleOrNull
import app.util.getIntOrNull
import app.util.getJsonArrayOrNull
import app.util.getJsonObjectOrNull
import app.util.getLongOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import java.util.UUID
import json.JsonParser
import org.json.JSONException
import org.json.JSONObject

/**
 * Members are held twice: allUsers keeps the parsed order, and participants, invitedUsers,
 * leftUsers and rejectedUsers are filtered subsets of it, so code that builds a group by hand has
 * to keep them consistent.
 */
class SplitBillGroup(
    val id: String,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val listSubtitle: String,
    val status: SplitBillGroupStatus,
    private val createdAt: OffsetDateTime?,
    /** How the date should be displayed in UI */
    val displayCreatedAt: String,
    val allUsers: List<SplitBillGroupMember>,
    val participants: List<SplitBillGroupMember>,
    val invitedUsers: List<SplitBillGroupMember>,
    val leftUsers: List<SplitBillGroupMember>,
    val rejectedUsers: List<SplitBillGroupMember>,
    val isAdmin: Boolean,
    val availableSpots: Int?,
    val availableSpotsText: String,
    val transactions: SplitBillTransactions? = null,
) {
    /**
     * key is the exact string matched against the JSON status field; Active corresponds to
     * "accepted", so the enum name and its key differ.
     */
    enum class SplitBillGroupStatus(val key: String) {
        Active("accepted"),
        Invited("invited")
    }

    /**
     * Compares every constructor property in declaration order, including the private createdAt;
     * the member lists compare element by element through the members' own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SplitBillGroup) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (imageUrl != other.imageUrl) return false
        if (listSubtitle != other.listSubtitle) return false
        if (status != other.status) return false
        if (createdAt != other.createdAt) return false
        if (displayCreatedAt != other.displayCreatedAt) return false
        if (allUsers != other.allUsers) return false
        if (participants != other.participants) return false
        if (invitedUsers != other.invitedUsers) return false
        if (leftUsers != other.leftUsers) return false
        if (rejectedUsers != other.rejectedUsers) return false
        if (isAdmin != other.isAdmin) return false
        if (availableSpots != other.availableSpots) return false
        if (availableSpotsText != other.availableSpotsText) return false
        if (transactions != other.transactions) return false

        return true
    }

    /**
     * Folds each property hash with multiplier 31 in the same order that equals checks them, and
     * null fields contribute 0; for example, with id hash 5 and title hash 7, the running value
     * after two steps is 31 × 5 + 7 = 162.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + listSubtitle.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + displayCreatedAt.hashCode()
        result = 31 * result + allUsers.hashCode()
        result = 31 * result + participants.hashCode()
        result = 31 * result + invitedUsers.hashCode()
        result = 31 * result + leftUsers.hashCode()
        result = 31 * result + rejectedUsers.hashCode()
        result = 31 * result + isAdmin.hashCode()
        result = 31 * result + (availableSpots?.hashCode() ?: 0)
        result = 31 * result + availableSpotsText.hashCode()
        result = 31 * result + (transactions?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SplitBillGroup(id=$id, title=$title, description=$description, imageUrl=$imageUrl, listSubtitle=$listSubtitle, status=$status, createdAt=$createdAt, displayCreatedAt=$displayCreatedAt, allUsers=$allUsers, participants=$participants, invitedUsers=$invitedUsers, leftUsers=$leftUsers, rejectedUsers=$rejectedUsers, isAdmin=$isAdmin, availableSpots=$availableSpots, availableSpotsText=$availableSpotsText, transactions=$transactions)"
    }

    /**
     * Holds a group's bill; the date is private and reaches callers only as formattedDate, while
     * the total and the product list are public.
     */
    class SplitBillTransactions(
        private val date: OffsetDateTime,
        val totalAmount: Double,
        val products: List<SplitBillProduct>,
        val lastUpdatedTitle: String,
        val lastUpdatedText: String
    ) {
        /**
         * Both display strings are computed once at construction and are left out of equals and
         * hashCode, which stays consistent because they depend only on date and totalAmount.
         */
        val formattedDate = date.formatLocalizedDateTime()
        val formattedTotal = totalAmount.formatCurrency()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SplitBillTransactions) return false

            if (date != other.date) return false
            // Double.compareTo is used instead of == so that NaN equals NaN and 0.0 differs from
            // -0.0, which matches how Double.hashCode treats the same values.
            if (totalAmount.compareTo(other.totalAmount) != 0) return false
            if (products != other.products) return false
            if (lastUpdatedTitle != other.lastUpdatedTitle) return false
            if (lastUpdatedText != other.lastUpdatedText) return false

            return true
        }

        override fun hashCode(): Int {
            var result = date.hashCode()
            result = 31 * result + totalAmount.hashCode()
            result = 31 * result + products.hashCode()
            result = 31 * result + lastUpdatedTitle.hashCode()
            result = 31 * result + lastUpdatedText.hashCode()
            return result
        }

        override fun toString(): String {
            return "Transactions(date=$date, totalAmount=$totalAmount, products=$products, lastUpdatedTitle=$lastUpdatedTitle, lastUpdatedText=$lastUpdatedText)"
        }

        companion object SplitBillTransactionsParser : JsonParser<SplitBillTransactions> {
            override fun parse(json: JSONObject): SplitBillTransactions {
                // The date is the only required field of a transaction; without it the
                // JSONException propagates out of SplitBillGroupParser.parse and the whole group
                // fails to parse.
                val transactionDate = json.getLongOrNull("createdAt")?.fromEpochSeconds()
                    ?: throw JSONException("Transaction has no date")

                // A missing total becomes 0.0 instead of failing, and an absent products array
                // becomes an empty list; the total is taken as given and is never checked against
                // the sum of product amounts.
                val totalAmount = json.getDoubleOrNull("totalAmount") ?: 0.0

                val products = json.getJsonArrayOrNull("products")
                    ?.parseJsonArray(SplitBillProduct)
                    ?: emptyList()

                val lastUpdatedTitle = json.getStringOrThrow("lastUpdatedTitle", "")
                val lastUpdatedText = json.getStringOrThrow("lastUpdatedText", "")


                return SplitBillTransactions(
                    date = transactionDate,
                    totalAmount = totalAmount,
                    products = products,
                    lastUpdatedTitle = lastUpdatedTitle,
                    lastUpdatedText = lastUpdatedText
                )
            }
        }

        /**
         * One line of the bill; formattedAmount is computed once from amount at construction.
         */
        class SplitBillProduct(
            val id: String,
            val title: String,
            val amount: Double
        ) {
            val formattedAmount = amount.formatCurrency()

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is SplitBillProduct) return false

                if (id != other.id) return false
                if (title != other.title) return false
                // Uses the same Double.compareTo rule as the transaction total, so it agrees with
                // amount.hashCode().
                return amount.compareTo(other.amount) == 0
            }

            override fun hashCode(): Int {
                var result = id.hashCode()
                result = 31 * result + title.hashCode()
                result = 31 * result + amount.hashCode()
                return result
            }

            override fun toString(): String {
                return "Product(id=$id, title=$title, amount=$amount)"
            }

            /**
             * Because the id is random and equals compares id, parsing the same product JSON twice
             * gives two unequal products, and therefore unequal transactions and groups.
             */
            companion object SplitBillProductParser : JsonParser<SplitBillProduct> {
                override fun parse(json: JSONObject): SplitBillProduct {
                    // Every parsed product gets a fresh random id
                    val id = UUID.randomUUID().toString()
                    val title = json.getStringOrThrow("title", "")
                    val amount = json.getDoubleOrNull("amount") ?: 0.0
                    return SplitBillProduct(
                        id = id,
                        title = title,
                        amount = amount
                    )
                }
            }
        }
    }

    companion object SplitBillGroupParser : JsonParser<SplitBillGroup> {
        override fun parse(json: JSONObject): SplitBillGroup {
            // Users are parsed first because the four per-status lists below are filtered from
            // this one list, each keeping its original order; an absent users array leaves every
            // member list empty.
            val allUsers = json.getJsonArrayOrNull("users")
                ?.parseJsonArray(SplitBillGroupMember)
                ?: emptyList()

            val id = json.getStringOrThrow("id")
            val title = json.getStringOrThrow("title", "")
            val description = json.getStringOrThrow("text", "")
            // An empty imageUrl string is turned into null, so callers need only a null check.
            val imageUrl = json.getStringOrNull("imageUrl")?.ifEmpty { null }
            val subtitle = json.getStringOrThrow("subtitle", "")

            val statusString = json.getStringOrThrow("status")
            // Matching is exact and case-sensitive against each key: "accepted" gives Active and
            // "invited" gives Invited, while "Accepted" or any other value throws.
            val status = SplitBillGroupStatus.entries.firstOrNull { it.key == statusString }
                ?: throw JSONException("Unknown split bill group status: $statusString")

            // Unlike the transaction date, createdAt is optional and stays null when absent;
            // displayCreatedAt is read separately as a ready-made string and is not derived from
            // createdAt.
            val createdAt = json.getLongOrNull("createdAt")?.fromEpochSeconds()
            val displayCreatedAt = json.getStringOrThrow("displayCreatedAt", "")
            // A member whose status is none of Approved, Invited, Left or Rejected appears only in
            // allUsers.
            val participants = allUsers.filter { it.status == SplitBillGroupMember.MemberStatus.Approved }
            val invitedUsers = allUsers.filter { it.status == SplitBillGroupMember.MemberStatus.Invited }
            val leftUsers = allUsers.filter { it.status == SplitBillGroupMember.MemberStatus.Left }
            val rejectedUsers = allUsers.filter { it.status == SplitBillGroupMember.MemberStatus.Rejected }
            val isAdmin = json.getBooleanOrThrow("isAdmin", false)
            // availableSpots stays null when absent, which is distinct from 0; availableSpotsText
            // is read on its own and is not derived from the number.
            val availableSpots = json.getIntOrNull("availableSpots")
            val availableSpotsText = json.getStringOrThrow("availableSpotsText", "")

            // Transactions are optional: an absent object gives null, but a present one without a
            // date throws and aborts this whole parse.
            val transactions = json.getJsonObjectOrNull("transactions")?.let { transactionsObject ->
                SplitBillTransactions.parse(transactionsObject)
            }

            return SplitBillGroup(
                id = id,
                title = title,
                description = description,
                imageUrl = imageUrl,
                listSubtitle = subtitle,
                status = status,
                createdAt = createdAt,
                displayCreatedAt = displayCreatedAt,
                allUsers = allUsers,
                participants = participants,
                invitedUsers = invitedUsers,
                leftUsers = leftUsers,
                rejectedUsers = rejectedUsers,
                isAdmin = isAdmin,
                availableSpots = availableSpots,
                availableSpotsText = availableSpotsText,
                transactions = transactions
            )
        }
    }
}
