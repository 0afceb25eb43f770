// Stands in for the API server's intro-week (BelraRex, under api/belrarex/) and Normezo (freshmen, houses, events,
// check-ins, guest houses) endpoints.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

private const val HOUR = 3600L

private fun now() = Instant.now().epochSecond

private fun JSONObject.list(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty()

private fun JSONObject.ids(key: String): List<String> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }.orEmpty()

/** [items] as the paged lists read them, after the `q` and `filter` of the query (filter on `category.id`). */
private fun pageOf(items: List<JSONObject>, query: Map<String, String>): Reply {
    val q = query["q"].orEmpty().trim()
    val filter = query["filter"].orEmpty().split(',').filter { it.isNotEmpty() }
    val hits = items.filter { o ->
        (q.isEmpty() || "${o.optString("title")} ${o.optString("subtitle")} ${o.optString("fullName")}".contains(q, ignoreCase = true)) &&
            (filter.isEmpty() || o.optJSONObject("category")?.optString("id") in filter)
    }
    val size = query["page[size]"]?.toIntOrNull() ?: 0
    val number = (query["page[number]"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val shown = if (size > 0) hits.drop((number - 1) * size).take(size) else hits
    return ok(JSONObject().put("items", JSONArray(shown)).put("count", hits.size))
}

/** Epoch seconds of [time] ("HH:mm") on the day option [dayId] of [days]. */
private fun timeOn(days: List<JSONObject>, dayId: String, time: String): Long? {
    val date = days.firstOrNull { it.optString("id") == dayId }?.optString("date") ?: return null
    val (h, m) = time.split(':').map { it.toLongOrNull() ?: 0 }.let { it[0] to it.getOrElse(1) { 0 } }
    return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toEpochSecond() + h * HOUR + m * 60
}

/**
 * The events of one part: the intro week keeps them under `belrarex/events` (registrations by user id), Normezo under
 * `normezo/events` (registrations by freshman id, plus check-ins).
 */
private class EventsPart(val backend: StubBackend, val key: String, val normezo: Boolean) {
    val store get() = backend.store
    val events get() = store.collection(key)!!
    /** The events as the lists answer them: by start time, as a server does. */
    val byStart get() = events.sortedBy { it.optLong("startTimestamp") }
    val days get() = store.collection("$key/dayOptions")!!
    val houses get() = store.collection(if (normezo) "normezo/houses" else "belrarex/houses").orEmpty()

    /** The registrant id of the caller: a user id, or for Normezo the caller's freshman id. */
    fun me(c: Call): String? = if (normezo) backend.freshmanOf(c.userId)?.optString("id") else c.userId

    fun isHouseAdmin(c: Call, houseId: String): Boolean =
        if (normezo) backend.access(c.userId)?.let { it.optBoolean("isHouseAdmin") && it.optString("_house") == houseId } == true
        else store.find("belrarex/houses", houseId)?.ids("_admins")?.contains(c.userId) == true

    fun view(e: JSONObject, c: Call): JSONObject {
        val me = me(c)
        val mine = e.list("_registrations").firstOrNull { it.optString("user") == me }
        val taken = e.list("_registrations").count { it.optString("status") != "rejected" }
        val full = e.optBoolean("isFull") || taken >= e.optInt("_capacity", Int.MAX_VALUE)
        val ended = e.optLong("endTimestamp") < now()
        val checkedIn = me != null && me in e.ids("_checkIns")
        val canRegister = if (normezo) backend.access(c.userId)?.let { it.optBoolean("isFreshman") && it.optBoolean("registeringForEventsEnabled") } == true
            else "BelraRexUser" in (c.user?.ids("_scopes") ?: emptyList())
        val house = houses.firstOrNull { it.optString("id") == e.optString("_house") }
        return store.hide(e)
            .put("isFull", full)
            .put("house", house?.let { houseView(it, c) } ?: JSONObject.NULL)
            .put("registerStatus", mine?.optString("status") ?: JSONObject.NULL)
            .put("canRegister", canRegister && mine == null && !full && !ended)
            .put("canUnregister", mine != null && mine.optString("status") != "rejected" && !ended)
            .put("canEdit", isHouseAdmin(c, e.optString("_house")))
            .put("checkedIn", checkedIn)
            // stays true once checked in: the app's check-in button then shows "Checked in"
            .put("canCheckIn", normezo && mine?.optString("status") == "accepted" && !ended)
    }

    fun houseView(h: JSONObject, c: Call): JSONObject {
        val admin = isHouseAdmin(c, h.optString("id"))
        return store.hide(h).put("canEdit", admin).put("canAddEvents", admin)
    }

    fun find(c: Call): JSONObject? = events.firstOrNull { it.optString("id") == c.params["id"] }

    /** Title, description, day and times (and on update isFull and the image) from a submitted event form. */
    fun apply(e: JSONObject, body: JSONObject): JSONObject? {
        for (k in listOf("title", "description", "dayId", "timeBlockId", "startTime", "endTime")) body.optString(k).takeIf { it.isNotEmpty() }?.let { e.put(k, it) }
        if (body.has("isFull")) e.put("isFull", body.optBoolean("isFull"))
        body.optString("imageUrl").takeIf { it.isNotEmpty() }?.let { e.put("imageUrl", it) }
        val start = timeOn(days, e.optString("dayId"), e.optString("startTime")) ?: return null
        val end = timeOn(days, e.optString("dayId"), e.optString("endTime")) ?: return null
        return e.put("startTimestamp", start).put("endTimestamp", if (end > start) end else end + 24 * HOUR)
    }

    fun registration(e: JSONObject, r: JSONObject): JSONObject? = if (normezo) {
        val freshman = store.find("normezo/freshmen", r.optString("user"))?.let { backend.freshmanView(it, null) }
        freshman?.let { JSONObject().put("id", r.optString("user")).put("user", it).put("registrationStatus", r.optString("status")) }
    } else store.find("users", r.optString("user"))?.let { u ->
        JSONObject().put("id", r.optString("user")).put("title", u.optString("fullName")).put("subtitle", u.optString("subtitle"))
            .put("introduction", u.optString("introduction")).put("imageUrl", u.opt("imageUrl") ?: JSONObject.NULL)
            .put("email", u.optString("email")).put("phone", u.optString("phone")).put("registrationStatus", r.optString("status"))
    }

    /** Registers the event routes below [prefix] ("" for the intro week, "normezo/" for Normezo). */
    fun routes(prefix: String) = with(backend) {
        fun mine(c: Call) = if (normezo) c.part == null else c.part == "belrarex"
        route("GET", "${prefix}events") { c -> if (!mine(c)) null else pageOf(byStart.map { view(it, c) }, c.query) }
        route("GET", "${prefix}events/me") { c ->
            if (!mine(c)) null else pageOf(byStart.filter { e -> e.list("_registrations").any { it.optString("user") == me(c) } }.map { view(it, c) }, c.query)
        }
        route("GET", "${prefix}events/{id}") { c -> if (!mine(c)) null else find(c)?.let { ok(view(it, c)) } }
        route("POST", "${prefix}events/{id}/register") { c ->
            if (!mine(c)) return@route null
            val e = find(c) ?: return@route fail(404, "No such event")
            val me = me(c) ?: return@route fail(403, "Only freshmen and intro-week users can register")
            if (!view(e, c).optBoolean("canRegister")) return@route fail(400, "You cannot register for this event")
            e.put("_registrations", JSONArray(e.list("_registrations") + JSONObject().put("user", me).put("status", "open")))
            ok(view(e, c))
        }
        route("POST", "${prefix}events/{id}/unregister") { c ->
            if (!mine(c)) return@route null
            val e = find(c) ?: return@route fail(404, "No such event")
            val regs = e.list("_registrations")
            if (regs.none { it.optString("user") == me(c) }) return@route fail(400, "You are not registered for this event")
            e.put("_registrations", JSONArray(regs.filter { it.optString("user") != me(c) }))
            ok(view(e, c))
        }
        route("GET", "${prefix}events/{id}/registrations") { c ->
            val e = find(c) ?: return@route if (mine(c)) fail(404, "No such event") else null
            if (!isHouseAdmin(c, e.optString("_house"))) return@route fail(403, "Only the house's admins see its registrations")
            pageOf(e.list("_registrations").mapNotNull { registration(e, it) }, c.query)
        }
        // the intro week sends the review to the general API, so any part is served
        route("POST", "${prefix}events/{id}/registrations/{rid}") { c ->
            val e = find(c) ?: return@route null
            if (!isHouseAdmin(c, e.optString("_house"))) return@route fail(403, "Only the house's admins review registrations")
            val r = e.list("_registrations").firstOrNull { it.optString("user") == c.params["rid"] } ?: return@route fail(404, "No such registration")
            if (r.optString("status") != "open") return@route fail(400, "This registration was already reviewed")
            r.put("status", if (c.body.optBoolean("accept")) "accepted" else "rejected")
            ok(registration(e, r) ?: JSONObject())
        }
        route("POST", "${prefix}houses/{hid}/events/create") { c ->
            if (!mine(c)) return@route null
            val hid = c.params.getValue("hid")
            if (!isHouseAdmin(c, hid)) return@route fail(403, "Only the house's admins add events")
            val e = JSONObject().put("id", (store.nextId(events) + if (normezo) 100 else 0).toString()).put("_house", hid)
                .put("subtitle", houses.firstOrNull { it.optString("id") == hid }?.optString("title") ?: "")
                .put("location", "").put("imageUrl", JSONObject.NULL).put("category", JSONObject().put("id", "party"))
                .put("_registrations", JSONArray()).put("_capacity", 20)
            if (c.body.optString("title").isEmpty()) return@route fail(400, "A title is required")
            apply(e, c.body) ?: return@route fail(400, "Unknown day")
            events += e
            ok(view(e, c))
        }
        route("POST", "${prefix}events/{id}/update") { c ->
            if (!mine(c)) return@route null
            val e = find(c) ?: return@route fail(404, "No such event")
            if (!isHouseAdmin(c, e.optString("_house"))) return@route fail(403, "Only the house's admins edit events")
            apply(e, c.body) ?: return@route fail(400, "Unknown day")
            ok(view(e, c))
        }
        route("POST", "${prefix}events/{id}/delete") { c ->
            if (!mine(c)) return@route null
            val e = find(c) ?: return@route fail(404, "No such event")
            if (!isHouseAdmin(c, e.optString("_house"))) return@route fail(403, "Only the house's admins delete events")
            events.remove(e)
            ok()
        }
    }
}

/** The caller's Normezo roles (`_g4/access` by user id); everyone else has none. */
private fun StubBackend.access(userId: String?): JSONObject? = (store.data["_g4/access"] as? JSONObject)?.optJSONObject(userId ?: "")

private fun StubBackend.freshmanOf(userId: String?): JSONObject? =
    store.collection("normezo/freshmen")?.firstOrNull { userId != null && it.opt("userId")?.toString() == userId }

private fun StubBackend.freshmanView(f: JSONObject, userId: String?): JSONObject =
    store.hide(f).put("isFavorite", userId != null && userId in f.ids("_favoriteOf"))

private fun StubBackend.normezoHouse(id: String?): JSONObject? = store.find("normezo/houses", id ?: "")

/** A guest-house night as the lists read it: its date (midnight UTC, `_inDays` from today), house or freshman. */
private fun StubBackend.night(n: JSONObject, withHouse: Boolean): JSONObject? {
    val date = LocalDate.now(ZoneOffset.UTC).plusDays(n.optLong("_inDays")).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
    val out = JSONObject().put("eventDayId", n.optString("eventDayId")).put("date", date)
        .put("isCheckedIn", n.optBoolean("isCheckedIn")).put("canCheckIn", !n.optBoolean("isCheckedIn"))
    return if (withHouse) normezoHouse(n.optString("_house"))?.let { out.put("house", store.hide(it)) }
    else store.find("normezo/freshmen", n.optString("_freshman"))?.let { out.put("freshman", freshmanView(it, null)) }
}

fun StubBackend.introWeekRoutes() {
    // Event times follow the clock: each event starts _startInHours from now and lasts _hours.
    // The days offered for new events are the coming days.
    for (key in listOf("belrarex/events", "normezo/events")) {
        store.collection(key)?.forEach { e ->
            val start = now() / HOUR * HOUR + e.optLong("_startInHours") * HOUR
            e.put("startTimestamp", start).put("endTimestamp", start + e.optLong("_hours", 2) * HOUR)
        }
        store.collection("$key/dayOptions")?.forEachIndexed { i, d -> d.put("date", LocalDate.now(ZoneOffset.UTC).plusDays(i + 1L).toString()) }
    }
    val intro = EventsPart(this, "belrarex/events", normezo = false)
    val normezo = EventsPart(this, "normezo/events", normezo = true)
    // registered before normezo/events/{id}, which would take "myCheckIns" for an id
    route("GET", "normezo/events/myCheckIns") { c ->
        val me = normezo.me(c)
        pageOf(normezo.byStart.filter { e -> e.list("_registrations").any { it.optString("user") == me && it.optString("status") == "accepted" } }
            .map { normezo.view(it, c) }, c.query)
    }
    intro.routes("")
    normezo.routes("normezo/")

    // ----- intro-week houses -----
    route("GET", "houses") { c -> if (c.part != "belrarex") null else pageOf(intro.houses.map { intro.houseView(it, c) }, c.query) }
    route("GET", "houses/me") { c ->
        if (c.part != "belrarex") return@route null
        pageOf(intro.houses.filter { c.userId in it.ids("_admins") || c.userId in it.ids("_members") }.map { intro.houseView(it, c) }, c.query)
    }
    route("GET", "houses/{id}") { c -> if (c.part != "belrarex") null else store.find("belrarex/houses", c.params.getValue("id"))?.let { ok(intro.houseView(it, c)) } }
    route("GET", "houses/{id}/events") { c ->
        if (c.part != "belrarex") null else pageOf(intro.byStart.filter { it.optString("_house") == c.params["id"] }.map { intro.view(it, c) }, c.query)
    }
    // ----- house edit (both parts): the fields are the house's properties -----
    for ((prefix, key) in listOf("" to "belrarex/houses", "normezo/" to "normezo/houses")) {
        val part = if (prefix.isEmpty()) intro else normezo
        fun house(c: Call) = if ((c.part == "belrarex") != prefix.isEmpty()) null else store.find(key, c.params.getValue("id"))
        route("GET", "${prefix}houses/{id}/fields") { c ->
            val h = house(c) ?: return@route null
            ok(JSONObject().put("items", JSONArray(h.list("properties").mapIndexed { i, p ->
                JSONObject().put("id", "property$i").put("label", p.optString("label")).put("type", "single-line-text-field").put("answer", p.optString("value"))
            })))
        }
        route("POST", "${prefix}houses/{id}/update") { c ->
            val h = house(c) ?: return@route null
            if (!part.isHouseAdmin(c, h.optString("id"))) return@route fail(403, "Only the house's admins edit it")
            c.body.optString("description").takeIf { c.body.has("description") }?.let { h.put("description", it) }
            c.body.optString("imageUrl").takeIf { it.isNotEmpty() }?.let { h.put("imageUrl", it) }
            if (c.body.has("isFull")) h.put("isFull", c.body.optBoolean("isFull"))
            h.list("properties").forEachIndexed { i, p -> if (c.body.has("property$i")) p.put("value", c.body.get("property$i").toString()) }
            ok(part.houseView(h, c))
        }
    }

    // ----- Normezo: access, houses, freshmen -----
    route("GET", "normezo/access") { c ->
        val a = access(c.userId) ?: return@route fail(403, "No access to the freshmen and houses part")
        ok(store.hide(a).put("normezoHouse", normezoHouse(a.optString("_house"))?.let { normezo.houseView(it, c) } ?: JSONObject.NULL))
    }
    route("GET", "normezo/houses/{id}") { c -> normezoHouse(c.params["id"])?.let { ok(normezo.houseView(it, c)) } }
    route("GET", "normezo/houses/{id}/members") { c ->
        pageOf(store.collection("normezo/freshmen")!!.filter { it.optString("_house") == c.params["id"] }.map { freshmanView(it, c.userId) }, c.query)
    }
    route("GET", "normezo/houses/{id}/events") { c ->
        pageOf(normezo.byStart.filter { it.optString("_house") == c.params["id"] }.map { normezo.view(it, c) }, c.query)
    }
    for (method in listOf("POST", "DELETE")) route(method, "normezo/houses/{id}/favorite") { c ->
        val h = normezoHouse(c.params["id"]) ?: return@route fail(404, "No such house")
        ok(normezo.houseView(h.put("isFavorite", method == "POST"), c))
    }
    route("GET", "normezo/freshmen") { c -> pageOf(store.collection("normezo/freshmen")!!.map { freshmanView(it, c.userId) }, c.query) }
    route("GET", "normezo/freshmen/favorites") { c ->
        pageOf(store.collection("normezo/freshmen")!!.filter { c.userId in it.ids("_favoriteOf") }.map { freshmanView(it, c.userId) }, c.query)
    }
    route("GET", "normezo/freshmen/{id}") { c ->
        c.params.getValue("id").let { id -> if (id == "me") freshmanOf(c.userId) else store.find("normezo/freshmen", id) }?.let { ok(freshmanView(it, c.userId)) }
    }
    for (method in listOf("POST", "DELETE")) route(method, "normezo/freshmen/{id}/favorite") { c ->
        if (access(c.userId)?.optBoolean("isHouseAdmin") != true) return@route fail(403, "Only house admins keep favourites")
        val f = store.find("normezo/freshmen", c.params.getValue("id")) ?: return@route fail(404, "No such freshman")
        val favs = f.ids("_favoriteOf").filter { it != c.userId }
        f.put("_favoriteOf", JSONArray(if (method == "POST") favs + c.userId!! else favs))
        ok(freshmanView(f, c.userId))
    }

    // ----- Normezo event check-in: the house shows a code that expires, the freshman scans it -----
    val eventCodes = HashMap<String, Pair<String, Long>>() // code -> event id, expiry
    route("GET", "normezo/events/{id}/checkIn/generateQR") { c ->
        val e = normezo.find(c) ?: return@route fail(404, "No such event")
        if (!normezo.isHouseAdmin(c, e.optString("_house"))) return@route fail(403, "Only the house's admins show the check-in code")
        val expiry = now() + 5 * 60
        val code = "event:${e.optString("id")}:${UUID.randomUUID()}"
        eventCodes[code] = e.optString("id") to expiry
        ok(JSONObject().put("qrCode", code).put("expirationTimestamp", expiry))
    }
    route("POST", "normezo/events/{id}/checkIn/checkQR") { c ->
        val e = normezo.find(c) ?: return@route fail(404, "No such event")
        val me = normezo.me(c) ?: return@route fail(403, "Only freshmen check in")
        val (eventId, expiry) = eventCodes[c.body.optString("qrCode")] ?: return@route fail(400, "This is not a check-in code")
        if (eventId != e.optString("id")) return@route fail(400, "This code belongs to another event")
        if (expiry < now()) return@route fail(400, "This code has expired")
        if (!normezo.view(e, c).optBoolean("canCheckIn") || me in e.ids("_checkIns")) return@route fail(400, "You cannot check in to this event")
        e.put("_checkIns", JSONArray(e.ids("_checkIns") + me))
        ok(normezo.view(e, c))
    }
    route("GET", "normezo/events/{id}/freshmanCheckIns") { c ->
        val e = normezo.find(c) ?: return@route fail(404, "No such event")
        pageOf(e.ids("_checkIns").mapNotNull { store.find("normezo/freshmen", it) }.map { freshmanView(it, c.userId) }, c.query)
    }

    // ----- guest houses: the house admin shows a freshman's night code, the freshman scans it at the house -----
    fun nights() = store.collection("normezo/guestHouse/nights")!!
    val nightCodes = HashMap<String, JSONObject>()
    route("GET", "normezo/guestHouse/freshmenCheckIns") { c ->
        val house = access(c.userId)?.takeIf { it.optBoolean("isHouseAdmin") }?.optString("_house") ?: return@route fail(403, "Only house admins see their guests")
        pageOf(nights().filter { it.optString("_house") == house }.mapNotNull { night(it, withHouse = false) }, c.query)
    }
    route("GET", "normezo/guestHouse/houseCheckIns") { c ->
        val me = normezo.me(c) ?: return@route fail(403, "Only freshmen stay at guest houses")
        pageOf(nights().filter { it.optString("_freshman") == me }.mapNotNull { night(it, withHouse = true) }, c.query)
    }
    route("POST", "normezo/guestHouse/freshmenCheckIns/generateQR") { c ->
        val house = access(c.userId)?.takeIf { it.optBoolean("isHouseAdmin") }?.optString("_house") ?: return@route fail(403, "Only house admins show night codes")
        val n = nights().firstOrNull {
            it.optString("eventDayId") == c.body.optString("eventDayId") && it.optString("_freshman") == c.body.opt("freshmanId")?.toString() && it.optString("_house") == house
        } ?: return@route fail(404, "This freshman does not stay here that night")
        val expiry = now() + 5 * 60
        val code = "night:${UUID.randomUUID()}"
        nightCodes[code] = n
        ok(JSONObject().put("qrCode", code).put("expirationTimestamp", expiry))
    }
    route("POST", "normezo/guestHouse/houseCheckIns/{hid}/checkQR") { c ->
        val me = normezo.me(c) ?: return@route fail(403, "Only freshmen check in")
        val n = nightCodes[c.body.optString("qrCode")] ?: return@route fail(400, "This is not a guest-house code")
        if (n.optString("_house") != c.params["hid"] || n.optString("_freshman") != me) return@route fail(400, "This code is for another guest or house")
        n.put("isCheckedIn", true)
        ok(night(n, withHouse = true) ?: JSONObject())
    }
}
