/*
 * Builds one calendar entry either from a JSON object or from explicit values, and exposes it to
 * callers through public properties and alias getters. The JSON constructor reads the scalar
 * fields first and then turns the lowercased "type" string into one Action variant. The enrolment
 * details are then copied out of that action, so enrollmentInfo is non-null only for the three
 * enrolment-style actions. Both constructors must derive enrollmentInfo from the action in the
 * same way.
 */
package app.calendar2

import ixvario.screen.IxvarioItem
import app.compose.extensions.convertObjectOrNull
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.getStringList
import app.form.FormDefinition
import app.json.JsonParser
import app.util.getBooleanOrThrow
import app.util.getIntOrThrow
import app.util.getJsonArrayOrNull
import app.util.getJsonObjectOrNull
import app.util.getJsonObjectOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the property-naming inspection quiet for names such as when_.
 */
@Suppress("PropertyName")
class CalendarItem {

    val itemId: String
    private val eventId: String
    val action: Action
    val imageUrl: String
    val title: String
    val subtitle: String
    /**
     * Raw epoch-seconds value from the JSON, kept alongside the dateTime derived from it.
     */
    private val date: Long
    val dateTime: OffsetDateTime
    private val startTime: String
    private val endTime: String
    private val eventDisplayDate: String
    private val allDay: Boolean
    val isMultipleDays: Boolean
    private val category: String
    val location: String
    val text: String
    /**
     * Null when the JSON has no organizer object or its conversion gives null.
     */
    val organizer: IxvarioItem?
    val enrollmentInfo: EnrollmentInfo?

    constructor(jsonObject: JSONObject) {
        // The keys id, eventId, date and type are read without a fallback argument, unlike most of
        // the fields below.
        itemId = jsonObject.getStringOrThrow("id")
        eventId = jsonObject.getStringOrThrow("eventId")
        imageUrl = jsonObject.getStringOrThrow("imageUrl", "")
        title = jsonObject.getStringOrThrow("title", "")
        subtitle = jsonObject.getStringOrThrow("subtitle", "")
        date = jsonObject.getLongOrThrow("date")
        // dateTime is always derived from date here, whereas the second constructor lets callers
        // pass both values separately.
        dateTime = date.fromEpochSeconds()
        startTime = jsonObject.getStringOrThrow("startTime", "")
        endTime = jsonObject.getStringOrThrow("endTime", "")
        eventDisplayDate = jsonObject.getStringOrThrow("eventDisplayDate", "")
        allDay = jsonObject.getBooleanOrThrow("isAllDay", false)
        isMultipleDays = jsonObject.getBooleanOrThrow("isMultipleDays", false)
        category = jsonObject.getStringOrThrow("category", "")
        location = jsonObject.getStringOrThrow("location", "")
        text = jsonObject.getStringOrThrow("text", "")

        val organizerJson = jsonObject.getJsonObjectOrNull("organizer")
        organizer = organizerJson?.convertObjectOrNull(IxvarioItem.factory)

        // Lowercasing lets "URL" and "url" both select UrlAction. An unrecognised value throws
        // JSONException, and the whole item then fails to build.
        action = when (val type = jsonObject.getStringOrThrow("type").lowercase()) {
            "standard" -> Action.StandardAction
            "url" ->
                Action.UrlAction(
                    jsonObject.getStringOrThrow("buttonText", ""),
                    jsonObject.getStringOrThrow("buttonUrl")
                )
            "enrol" -> {
                // A missing or malformed form leaves the enrol action without a form
                val form = try {
                    // Only JSONException is caught, whether it comes from the missing "form" key
                    // or from inside FormDefinition. Any other exception still escapes the
                    // constructor.
                    Result.success(FormDefinition(jsonObject.getJsonObjectOrThrow("form")))
                }
                catch (exception: JSONException) {
                    Result.failure(exception)
                }
                // getOrNull turns a failed form parse into a null form. The enrolment info is
                // still parsed from the same top-level object.
                Action.EnrolAction(form.getOrNull(), EnrollmentInfo.parse(jsonObject))
            }
            "ticketcongressus" ->
                Action.TicketCongressusAction(
                    jsonObject.getStringOrThrow("buttonText", ""),
                    EnrollmentInfo.parse(jsonObject)
                )
            "enrolcongressus" ->
                Action.EnrolCongressusAction(
                    jsonObject.getStringOrThrow("buttonText", ""),
                    EnrollmentInfo.parse(jsonObject)
                )
            else -> throw JSONException("Unknown CalendarItem type: $type")
        }
        // This uses an else branch, so a new Action variant that carries enrollment info would
        // silently get null here and at the matching block in the other constructor.
        enrollmentInfo = when (val currentAction = action) {
            is Action.TicketCongressusAction -> currentAction.enrollmentInfo
            is Action.EnrolCongressusAction -> currentAction.enrollmentInfo
            is Action.EnrolAction -> currentAction.enrollmentInfo
            else -> null
        }
    }

    /**
     * eventId defaults to id, and offsetDateTime defaults to the value derived from date. A caller
     * passing its own offsetDateTime can make dateTime disagree with date.
     */
    constructor(
        id: String,
        eventId: String = id,
        type: Action = Action.StandardAction,
        imageUrl: String = "",
        title: String,
        subtitle: String,
        date: Long,
        offsetDateTime: OffsetDateTime = date.fromEpochSeconds(),
        startTime: String = "",
        endTime: String = "",
        eventDisplayDate: String = "",
        allDay: Boolean = false,
        multipleDays: Boolean = false,
        category: String = "",
        location: String = "",
        text: String = "",
        organizer: IxvarioItem? = null
    ) {
        this.itemId = id
        this.eventId = eventId
        this.action = type
        this.imageUrl = imageUrl
        this.title = title
        this.subtitle = subtitle
        this.date = date
        this.dateTime = offsetDateTime
        this.startTime = startTime
        this.endTime = endTime
        this.eventDisplayDate = eventDisplayDate
        this.allDay = allDay
        this.isMultipleDays = multipleDays
        this.category = category
        this.location = location
        this.text = text
        this.organizer = organizer
        // Mirrors the JSON constructor, so enrollmentInfo and action.enrollmentInfo are the same
        // object for enrolment actions and null for the others.
        this.enrollmentInfo = when (val currentAction = type) {
            is Action.TicketCongressusAction -> currentAction.enrollmentInfo
            is Action.EnrolCongressusAction -> currentAction.enrollmentInfo
            is Action.EnrolAction -> currentAction.enrollmentInfo
            else -> null
        }
    }

    /**
     * These getters return the stored values under other names. when_ carries an underscore
     * because when is a Kotlin keyword.
     */
    val id get() = itemId
    val categoryText get() = category
    val displayDate get() = eventDisplayDate
    val image get() = imageUrl
    val place get() = location
    val when_ get() = dateTime
    val host get() = organizer
    val sub get() = subtitle
    val body get() = text
    val heading get() = title
    val kind get() = action
    val enrollment get() = enrollmentInfo
    val multipleDays get() = isMultipleDays

    /**
     * Action is sealed, so a when over it can cover every kind without an else branch.
     */
    sealed interface Action {
        /**
         * form is null when the JSON had no usable "form" object.
         */
        data class EnrolAction(val form: FormDefinition?, val enrollmentInfo: EnrollmentInfo) : Action
        data class EnrolCongressusAction(val buttonText: String, val enrollmentInfo: EnrollmentInfo) : Action
        /**
         * A singleton with no button data, used as the default type in the value constructor.
         */
        object StandardAction : Action
        data class TicketCongressusAction(val buttonText: String, val enrollmentInfo: EnrollmentInfo) : Action
        data class UrlAction(val buttonText: String, val buttonUrl: String) : Action
    }

    /**
     * Parsed from the same top-level object as the item itself, not from a nested enrolment
     * object.
     */
    data class EnrollmentInfo(
        val enrollmentStatus: String,
        val enrollmentStatusLabel: String,
        val enrollmentPossible: Boolean,
        val enrollmentStatusCritical: Boolean,
        val isEnrolled: Boolean,
        val enrolledCount: Int,
        val enrolledUsersImageUrls: List<String>,
        val canInviteOtherMembers: Boolean,
        val maxInviteCount: Int
    ) {
        companion object : JsonParser<EnrollmentInfo> {
            /**
             * Every field has a fallback: empty strings, false, 0, and an empty list when the
             * image-URL array is absent. A payload without these keys therefore still yields an
             * EnrollmentInfo.
             */
            override fun parse(jsonObject: JSONObject): EnrollmentInfo {
                return EnrollmentInfo(
                    enrollmentStatus = jsonObject.getStringOrThrow("enrollmentStatus", ""),
                    enrollmentStatusLabel = jsonObject.getStringOrThrow("enrollmentStatusLabel", ""),
                    enrollmentPossible = jsonObject.getBooleanOrThrow("enrollmentPossible", false),
                    enrollmentStatusCritical = jsonObject.getBooleanOrThrow("enrollmentStatusCritical", false),
                    isEnrolled = jsonObject.getBooleanOrThrow("isEnrolled", false),
                    enrolledCount = jsonObject.getIntOrThrow("enrolledCount", 0),
                    enrolledUsersImageUrls = jsonObject.getJsonArrayOrNull("enrolledUserImageUrls")?.getStringList() ?: emptyList(),
                    canInviteOtherMembers = jsonObject.getBooleanOrThrow("canInviteOtherMembers", false),
                    maxInviteCount = jsonObject.getIntOrThrow("maxInviteCount", 0)
                )
            }
        }
    }
}
