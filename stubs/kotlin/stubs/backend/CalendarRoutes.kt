// Stands in for the API server's calendar, BraroRen (restaurant), Ixvario (group directory, houses map, change
// requests) and room reservation endpoints, and for the Congressus sign-up page the calendar links to.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

private fun JSONObject.ids(key: String): MutableList<String> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() }.toMutableList() } ?: mutableListOf()

/** One page of [items] as the paged lists read it: `{items, count}`, `page[size]`/`page[number]` from the query. */
private fun page(items: List<JSONObject>, query: Map<String, String>): Reply {
    val size = query["page[size]"]?.toIntOrNull() ?: 0
    val number = (query["page[number]"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val shown = if (size > 0) items.drop((number - 1) * size).take(size) else items
    return ok(JSONObject().put("items", JSONArray(shown)).put("count", items.size))
}

/** A user as the member parsers read it (the seed's user without private keys). */
private fun StubBackend.member(id: String): JSONObject? = store.find("users", id)?.let(store::hide)

/** A calendar or BraroRen item as [userId] sees it: enrolment state from the private `_enrolled` list. */
private fun StubBackend.calendarItem(item: JSONObject, userId: String?): JSONObject {
    val enrolled = item.ids("_enrolled")
    val full = enrolled.size >= item.optInt("_capacity", Int.MAX_VALUE)
    val mine = userId != null && userId in enrolled
    return store.hide(item)
        .put("isEnrolled", mine)
        .put("enrolledCount", enrolled.size)
        .put("enrolledUserImageUrls", JSONArray(enrolled.mapNotNull { store.find("users", it)?.optString("imageUrl")?.takeIf { u -> u.isNotEmpty() && u != "null" } }))
        .put("enrollmentPossible", item.optBoolean("enrollmentPossible") && (mine || !full))
        .put("enrollmentStatus", when { mine -> "Enrolled"; full -> "Full"; else -> "" })
        .put("enrollmentStatusLabel", when { mine -> "You are enrolled"; full -> "This event is full"; else -> "" })
        .put("enrollmentStatusCritical", !mine && full)
}

/** Ixvario items of one type, each with its type; `_parent` and `_members` stay private. */
private fun StubBackend.typeItems(type: String): MutableList<JSONObject>? = store.collection(type)

private fun StubBackend.changeRequest(c: JSONObject): JSONObject? {
    val user = member(c.optString("_user")) ?: return null
    val item = typeItems(c.optString("_type"))?.firstOrNull { it.optString("id") == c.optString("_item") } ?: return null
    return store.hide(c).put("user", user).put("ixvarioItem", store.hide(item))
}

/** [userId] as the item editor lists a user (GroupMember): the member's years, role and rights in [item]. */
private fun StubBackend.groupMember(item: JSONObject, userId: String, callerId: String?): JSONObject? {
    val user = store.find("users", userId) ?: return null
    val added = userId in item.ids("_members")
    val role = item.optJSONObject("_roles")?.optJSONObject(userId)
    return store.hide(user).put("userSubtitle", user.optString("subtitle"))
        .put("startYear", role?.optInt("startYear") ?: (2015 + user.optInt("id"))).put("endYear", role?.optInt("endYear") ?: -1)
        .put("role", role?.optString("role") ?: "").put("isGroupAdmin", role?.optBoolean("isGroupAdmin") ?: false)
        .put("isAddedToGroup", added).put("canDelete", added && userId != callerId).put("canEditGroupAdmin", userId != callerId)
}

/** The caller's guest-house night [eventDayId] (the caller as a Normezo freshman, `userId` in normezo/freshmen). */
private fun StubBackend.guestNight(userId: String?, eventDayId: String): JSONObject? {
    val freshman = store.collection("normezo/freshmen")?.firstOrNull { userId != null && it.opt("userId")?.toString() == userId } ?: return null
    return store.collection("normezo/guestHouse/nights")?.firstOrNull {
        it.optString("eventDayId") == eventDayId && it.optString("_freshman") == freshman.optString("id")
    }
}

private fun epochDay(ts: Long): LocalDate = Instant.ofEpochSecond(ts).atZone(ZoneOffset.UTC).toLocalDate()

private fun LocalDate.epoch(): Long = atStartOfDay(ZoneOffset.UTC).toEpochSecond()

fun StubBackend.calendarRoutes() {
    // BraroRen month overview (registered before braroren/{id}): every day of the month with events, with how full it is.
    route("GET", "braroren/overview") { c ->
        val month = runCatching { LocalDate.parse(c.query["dateForMonth"]) }.getOrNull() ?: return@route fail(400, "dateForMonth missing")
        val days = store.collection("braroren")!!.groupBy { epochDay(it.optLong("date")) }
            .filterKeys { it.year == month.year && it.month == month.month }.toSortedMap()
            .map { (day, events) ->
                val free = events.count { it.ids("_enrolled").size < it.optInt("_capacity", Int.MAX_VALUE) }
                JSONObject().put("timestamp", day.epoch())
                    .put("availability", when (free) { events.size -> "available"; 0 -> "occupied"; else -> "busy" })
                    .put("events", JSONArray(events.map { calendarItem(it, c.userId) }))
            }
        ok(JSONObject().put("items", JSONArray(days)).put("count", days.size))
    }

    // ----- calendar (and the restaurant, which has the same item calls under "braroren") -----
    for (base in listOf("calendar", "braroren")) {
        route("GET", base) { c -> page(store.collection(base)!!.map { calendarItem(it, c.userId) }, c.query) }
        route("GET", "$base/enrollments") { c ->
            page(store.collection(base)!!.filter { c.userId in it.ids("_enrolled") }.map { calendarItem(it, c.userId) }, c.query)
        }
        route("GET", "$base/{id}") { c ->
            store.find(base, c.params.getValue("id"))?.let { ok(calendarItem(it, c.userId)) } ?: fail(404, "No such event")
        }
        route("POST", "$base/{id}/unregister") { c ->
            val item = store.find(base, c.params.getValue("id")) ?: return@route fail(404, "No such event")
            val enrolled = item.ids("_enrolled")
            if (!enrolled.remove(c.userId)) return@route fail(400, "You are not enrolled for this event")
            item.put("_enrolled", JSONArray(enrolled))
            ok()
        }
    }
    // Enrolling is submitting the item's form: forms/<form id>/submit with {field id: value}.
    // The form houseCheckIn-<eventDayId> is the guest-house check-in of that night.
    route("POST", "forms/{formId}/submit") { c ->
        c.params.getValue("formId").takeIf { it.startsWith("houseCheckIn-") }?.let { formId ->
            val night = guestNight(c.userId, formId.removePrefix("houseCheckIn-")) ?: return@route fail(404, "You do not stay at a guest house that night")
            if (night.optBoolean("isCheckedIn")) return@route fail(400, "You are already checked in")
            if (c.body.optString("room").isEmpty()) return@route fail(400, "Fill in the room you sleep in")
            night.put("isCheckedIn", true).put("_checkIn", c.body)
            return@route ok()
        }
        // A survey's form, once sent, is no longer pending for the user; the answers are stored as any post.
        store.collection("surveys")?.firstOrNull { it.optJSONObject("form")?.optString("id") == c.params["formId"] }
            ?.let { s -> s.put("_pendingFor", JSONArray(s.ids("_pendingFor") - c.userId!!)); return@route null }
        val item = listOf("calendar", "braroren").flatMap { store.collection(it)!! }
            .firstOrNull { it.optJSONObject("form")?.optString("id") == c.params["formId"] } ?: return@route null
        val enrolled = item.ids("_enrolled")
        if (c.userId in enrolled) return@route fail(400, "You are already enrolled")
        if (enrolled.size >= item.optInt("_capacity", Int.MAX_VALUE)) return@route fail(400, "This event is full")
        item.put("_enrolled", JSONArray(enrolled + c.userId!!))
        item.put("_answers", (item.optJSONObject("_answers") ?: JSONObject()).put(c.userId, c.body))
        ok()
    }
    route("GET", "calendar/{id}/congressus-sign-up-link") { c ->
        val item = store.find("calendar", c.params.getValue("id")) ?: return@route fail(404, "No such event")
        if (item.optString("type") !in setOf("ticketcongressus", "enrolcongressus")) return@route fail(400, "No sign-up for this event")
        val redirect = c.query["redirectUrl"] ?: return@route fail(400, "redirectUrl missing")
        // The link points at this stub backend's own congressus/sign-up path under rootUrl, not at
        // the Congressus sign-up page the calendar links to, and carries the event id and the
        // URL-encoded redirect.
        ok(JSONObject().put("url", "${rootUrl}congressus/sign-up?event=${item.optString("eventId")}&redirectUrl=" +
            java.net.URLEncoder.encode(redirect, "UTF-8")))
    }
    route("GET", "calendar/{id}/enrolled") { c ->
        val item = store.find("calendar", c.params.getValue("id")) ?: return@route fail(404, "No such event")
        val following = store.find("users", c.userId ?: "")?.ids("_following").orEmpty()
        page(item.ids("_enrolled").mapNotNull { id -> member(id)?.put("isFollowing", id in following) }
            .sortedByDescending { it.optBoolean("isFollowing") }, c.query)
    }
    route("GET", "calendar/{id}/users-to-invite") { c ->
        val item = store.find("calendar", c.params.getValue("id")) ?: return@route fail(404, "No such event")
        val enrolled = item.ids("_enrolled")
        val following = store.find("users", c.userId ?: "")?.ids("_following").orEmpty()
        val like = c.query["filter[fullName][LIKE]"]?.trim('%', ' ').orEmpty()
        page(store.collection("users")!!.filter { it.optString("id") != c.userId && it.optString("fullName").contains(like, ignoreCase = true) }
            .map { u -> store.hide(u).put("isFollowing", u.optString("id") in following).put("isGoing", u.optString("id") in enrolled) }
            .sortedByDescending { it.optBoolean("isFollowing") }, c.query)
    }
    route("POST", "calendar/{id}/invite") { c ->
        val item = store.find("calendar", c.params.getValue("id")) ?: return@route fail(404, "No such event")
        val targets = c.body.ids("targets")
        if (targets.isEmpty()) return@route fail(400, "No one to invite")
        if (targets.size > item.optInt("maxInviteCount", 15)) return@route fail(400, "Too many invitations")
        item.put("_invited", JSONArray(item.ids("_invited") + targets))
        ok()
    }
    // ----- guest-house check-in of one night (the nights are IntroWeekRoutes' seed: normezo/guestHouse/nights) -----
    route("GET", "normezo/guestHouse/houseCheckIns/{eventDayId}") { c ->
        val night = guestNight(c.userId, c.params.getValue("eventDayId")) ?: return@route fail(404, "You do not stay at a guest house that night")
        val house = store.find("normezo/houses", night.optString("_house")) ?: return@route fail(404, "No such house")
        ok(JSONObject().put("eventDayId", night.optString("eventDayId"))
            .put("date", LocalDate.now(ZoneOffset.UTC).plusDays(night.optLong("_inDays")).epoch())
            .put("isCheckedIn", night.optBoolean("isCheckedIn")).put("canCheckIn", !night.optBoolean("isCheckedIn"))
            .put("house", store.hide(house)))
    }
    route("GET", "normezo/guestHouse/houseCheckIns/{eventDayId}/form") { c ->
        guestNight(c.userId, c.params.getValue("eventDayId")) ?: return@route fail(404, "You do not stay at a guest house that night")
        ok(JSONObject().put("id", "houseCheckIn-${c.params["eventDayId"]}").put("title", "Check in").put("submitButtonText", "Check in")
            .put("formFields", JSONArray()
                .put(JSONObject().put("id", "room").put("type", "single-line-text-field").put("label", "Room you sleep in").put("isRequired", true))
                .put(JSONObject().put("id", "remarks").put("type", "multi-line-text-field").put("label", "Remarks").put("isRequired", false))))
    }

    // ----- ixvario -----
    for (type in listOf("committee", "house", "year")) {
        route("GET", type) { c ->
            val items = typeItems(type)!!.filter { if (c.query["nodeLevel"] == "0") it.isNull("_parent") || it.optString("_parent").isEmpty() else true }
            page(items.map(store::hide), c.query)
        }
        route("GET", "$type/{id}/children") { c ->
            page(typeItems(type)!!.filter { it.optString("_parent") == c.params["id"] }.map(store::hide), c.query)
        }
        route("GET", "$type/{id}/members") { c ->
            val item = store.find(type, c.params.getValue("id")) ?: return@route fail(404, "No such item")
            val from = c.query["startYear"]?.toIntOrNull()
            val to = c.query["endYear"]?.toIntOrNull()
            val members = item.ids("_members").mapNotNull { member(it) }.filter { m ->
                // A year range keeps the members whose first year falls in it (years of the seed users: 2015 + id).
                val since = 2015 + m.optInt("id")
                (from == null || since >= from) && (to == null || since <= to)
            }
            page(members, c.query)
        }
        route("GET", "$type/{id}/memberFilterOptions") { c ->
            store.find(type, c.params.getValue("id")) ?: return@route fail(404, "No such item")
            ok(JSONArray(listOf(2015 to 2017, 2018 to 2020).map { (s, e) -> JSONObject().put("start", s).put("end", e) }))
        }
        route("GET", "$type/{id}/manager/members") { c ->
            val item = store.find(type, c.params.getValue("id")) ?: return@route fail(404, "No such item")
            if (!item.optBoolean("canEdit")) return@route fail(403, "You cannot manage this group")
            val like = c.query["filter[fullName][LIKE]"]?.trim('%', ' ').orEmpty()
            page(store.collection("users")!!.filter { it.optString("fullName").contains(like, ignoreCase = true) }
                .mapNotNull { groupMember(item, it.optString("id"), c.userId) }
                .sortedByDescending { it.optBoolean("isAddedToGroup") }, c.query)
        }
        // Adds a user to the item or changes a member: {startYear, endYear, role, isGroupAdmin}.
        route("POST", "$type/{id}/manager/members/{user}") { c ->
            val item = store.find(type, c.params.getValue("id")) ?: return@route fail(404, "No such item")
            if (!item.optBoolean("canEdit")) return@route fail(403, "You cannot manage this group")
            val userId = c.params.getValue("user")
            store.find("users", userId) ?: return@route fail(404, "No such user")
            val start = c.body.optInt("startYear", -1)
            val end = c.body.optInt("endYear", -1)
            if (start > 0 && end > 0 && end < start) return@route fail(400, "The end year is before the start year")
            item.put("_members", JSONArray((item.ids("_members") + userId).distinct()))
            val roles = item.optJSONObject("_roles") ?: JSONObject().also { item.put("_roles", it) }
            roles.put(userId, JSONObject().put("startYear", start).put("endYear", end).put("role", c.body.optString("role"))
                .put("isGroupAdmin", c.body.optBoolean("isGroupAdmin")))
            ok(groupMember(item, userId, c.userId)!!)
        }
        route("DELETE", "$type/{id}/manager/members/{user}") { c ->
            val item = store.find(type, c.params.getValue("id")) ?: return@route fail(404, "No such item")
            if (!item.optBoolean("canEdit")) return@route fail(403, "You cannot manage this group")
            val userId = c.params.getValue("user")
            if (userId == c.userId) return@route fail(400, "You cannot remove yourself")
            val members = item.ids("_members")
            if (!members.remove(userId)) return@route fail(404, "Not a member")
            item.put("_members", JSONArray(members))
            item.optJSONObject("_roles")?.remove(userId)
            ok(groupMember(item, userId, c.userId)!!)
        }
        route("POST", "$type/{id}/image") { c ->
            val item = store.find(type, c.params.getValue("id")) ?: return@route fail(404, "No such item")
            val url = c.body.optString("imageUrl").takeIf { it.isNotEmpty() } ?: return@route fail(400, "No image")
            ok(store.hide(item.put("imageUrl", url)))
        }
        route("GET", "$type/{id}/manager/userChangeRequests") { c ->
            page(store.collection("ixvarioItemUserChangeRequests")!!
                .filter { it.optString("_type") == type && it.optString("_item") == c.params["id"] }.mapNotNull { changeRequest(it) }, c.query)
        }
    }
    route("GET", "houses") { c -> page(typeItems("house")!!.map(store::hide), c.query) }
    route("GET", "ixvarioItemUserChangeRequests") { c ->
        page(store.collection("ixvarioItemUserChangeRequests")!!.mapNotNull { changeRequest(it) }, c.query)
    }
    route("GET", "users/me/ixvarioItemUserChangeRequests") { c ->
        page(store.collection("ixvarioItemUserChangeRequests")!!.filter { it.optString("_user") == c.userId }.mapNotNull { changeRequest(it) }, c.query)
    }
    route("POST", "ixvarioItemUserChangeRequests/{id}/review") { c ->
        val request = store.find("ixvarioItemUserChangeRequests", c.params.getValue("id")) ?: return@route fail(404, "No such change request")
        if (c.user?.optJSONObject("permissions")?.optBoolean("canReviewIxvarioItemUserChange") != true) return@route fail(403, "You cannot review change requests")
        if (request.optString("status") != "open") return@route fail(400, "This change request was already reviewed")
        val status = c.body.optString("status")
        if (status !in setOf("approved", "rejected")) return@route fail(400, "Unknown status $status")
        request.put("status", status)
        if (status == "approved") store.find(request.optString("_type"), request.optString("_item"))?.let { item ->
            val members = item.ids("_members")
            if (request.optString("action") == "add") members += request.optString("_user") else members -= request.optString("_user")
            item.put("_members", JSONArray(members.distinct()))
        }
        ok(changeRequest(request)!!)
    }

    // ----- room reservations -----
    // Days of the month of `timestamp`: busy where a reservation exists, occupied on Sundays, past days unavailable.
    route("GET", "reserve/days") { c ->
        val first = c.query["timestamp"]?.toLongOrNull()?.let(::epochDay)?.withDayOfMonth(1) ?: return@route fail(400, "timestamp missing")
        c.query["activityId"] ?: return@route fail(400, "activityId missing")
        val taken = store.collection("reserve/myRoomReservations")!!.map { LocalDate.parse(it.optString("date")) }.toSet()
        val today = LocalDate.now(ZoneOffset.UTC)
        ok(JSONArray((0 until first.lengthOfMonth()).map { first.plusDays(it.toLong()) }.map { d ->
            JSONObject().put("timestamp", d.epoch()).put("availability", when {
                d.isBefore(today) || d.dayOfWeek.value == 7 -> "occupied"; d in taken -> "busy"; else -> "available" })
        }))
    }
    // Blocks of one day: three slots in each room of the activity; a slot someone reserved is occupied.
    route("GET", "reserve/blocks") { c ->
        val day = c.query["timestamp"]?.toLongOrNull()?.let(::epochDay) ?: return@route fail(400, "timestamp missing")
        val info = store.data["reserve/info"] as JSONObject
        val activity = info.getJSONArray("activities").let { a -> (0 until a.length()).map(a::getJSONObject) }
            .firstOrNull { it.optString("id") == c.query["activityId"] } ?: return@route fail(400, "Unknown activity")
        val reserved = store.collection("reserve/myRoomReservations")!!.filter { it.optString("date") == day.toString() }
        val blocks = activity.ids("rooms").flatMap { roomId ->
            val room = store.find("reserve/rooms", roomId) ?: return@flatMap emptyList<JSONObject>()
            listOf("10:00 - 12:00", "14:00 - 16:00", "19:00 - 21:00").mapIndexed { i, time ->
                val taken = reserved.any { it.optString("roomTitle") == room.optString("title") && it.optString("displayTime") == time }
                JSONObject().put("id", "$roomId-${day}-$i").put("roomId", roomId).put("roomTitle", room.optString("title"))
                    .put("timestamp", day.epoch()).put("time", time).put("status", if (taken) "occupied" else "available")
                    .put("statusText", if (taken) "Reserved" else JSONObject.NULL)
            }
        }
        ok(JSONArray(blocks))
    }
    route("POST", "reserve/reservation") { c ->
        val general = c.body.optJSONObject("general") ?: c.body
        val blockId = general.optString("blockId").ifEmpty { c.body.optString("general[blockId]") }
        if (blockId.isEmpty()) return@route fail(400, "No block chosen")
        val terms = general.opt("termsAccepted") ?: c.body.opt("general[termsAccepted]")
        if (terms != true && terms != "true" && terms != 1L) return@route fail(400, "Accept the terms to reserve")
        val roomId = blockId.substringBefore('-')
        val slot = blockId.substringAfterLast('-').toIntOrNull() ?: 0
        val day = blockId.removePrefix("$roomId-").substringBeforeLast('-')
        val room = store.find("reserve/rooms", roomId) ?: return@route fail(400, "Unknown room")
        val activityId = general.optString("activityId").ifEmpty { c.body.optString("general[activityId]") }
        val activity = (store.data["reserve/info"] as JSONObject).getJSONArray("activities").let { a -> (0 until a.length()).map(a::getJSONObject) }
            .firstOrNull { it.optString("id") == activityId }
        val list = store.collection("reserve/myRoomReservations")!!
        val reservation = JSONObject().put("id", store.nextId(list).toString()).put("activityTitle", activity?.optString("title") ?: "")
            .put("roomTitle", room.optString("title")).put("date", day)
            .put("displayTime", listOf("10:00 - 12:00", "14:00 - 16:00", "19:00 - 21:00").getOrElse(slot) { "" })
            .put("status", "open").put("_owner", c.userId)
            .put("form", JSONObject().put("general", JSONArray()).put("activity", JSONArray()).put("room", JSONArray()).put("showTermsCheckbox", false))
        list.add(0, reservation)
        ok(store.hide(reservation), 201)
    }
    route("GET", "reserve/myRoomReservations") { c ->
        page(store.collection("reserve/myRoomReservations")!!.filter { it.optString("_owner") == c.userId }.map(store::hide), c.query)
    }
    route("POST", "reserve/myRoomReservations/{id}/cancel") { c ->
        val list = store.collection("reserve/myRoomReservations")!!
        val item = list.firstOrNull { it.optString("id") == c.params["id"] && it.optString("_owner") == c.userId }
            ?: return@route fail(404, "No such reservation")
        if (item.optString("status") == "denied") return@route fail(400, "This reservation was denied")
        list.remove(item)
        ok(JSONObject().put("message", "Your reservation was cancelled"))
    }
}
