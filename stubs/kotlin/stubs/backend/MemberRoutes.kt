// Stands in for the API server's career, form, dating, job market (vacancies), profile and member-list endpoints;
// the vacancy chats themselves are in CardRoutes.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

private fun JSONObject.strings(key: String): MutableList<String> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() }.toMutableList() } ?: mutableListOf()

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

private fun now() = System.currentTimeMillis() / 1000

/** One page of [items] as the paged lists read it: `{items, count}`, `page[size]`/`page[number]` from the query. */
private fun paged(items: List<JSONObject>, query: Map<String, String>): Reply {
    val size = query["page[size]"]?.toIntOrNull() ?: 0
    val number = (query["page[number]"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val shown = if (size > 0) items.drop((number - 1) * size).take(size) else items
    return ok(JSONObject().put("items", JSONArray(shown)).put("count", items.size))
}

/** A 1×1 PNG, served for the seed's dating photos and ad. */
private val PIXEL: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")

private fun StubBackend.user(id: String?): JSONObject? = id?.let { store.find("users", it) }

/** The groups (CalendarRoutes' committee, house and year items) [userId] is a member of, with the user's own years. */
private fun StubBackend.groupsOf(userId: String): JSONArray = JSONArray(listOf("committee", "house", "year").flatMap { type ->
    store.collection(type).orEmpty().filter { userId in it.strings("_members") }.map { item ->
        val years = item.optJSONObject("_years")?.optJSONObject(userId)
        store.hide(item).put("startYear", years?.optInt("startYear", -1) ?: item.optInt("startYear", -1))
            .put("endYear", years?.optInt("endYear", -1) ?: item.optInt("endYear", -1))
    }
})

/** A user as [viewerId] sees their profile: follow and congratulate state, the users they follow and their groups. */
private fun StubBackend.profile(user: JSONObject, viewerId: String?): JSONObject {
    val id = user.get("id").toString()
    val own = id == viewerId
    val viewer = user(viewerId)
    val congratulated = store.collection("congratulations").orEmpty().any { it.optString("_from") == viewerId && it.optString("target") == id }
    return store.hide(user)
        .put("canFollow", !own)
        .put("isFollowing", !own && viewer != null && id in viewer.strings("_following"))
        .put("congratulateButtonVisible", !own)
        .put("congratulateButtonEnabled", !own && !congratulated)
        .put("following", JSONArray(user.strings("_following").mapNotNull { user(it)?.let(store::hide) }))
        .put("ixvarioItems", groupsOf(id))
}

/** The logged-in user's dating profile, or null when they have none. */
private fun StubBackend.myDatingProfile(c: Call): JSONObject? =
    store.collection("dating/profiles").orEmpty().firstOrNull { it.optString("_owner") == c.userId }

private fun StubBackend.datingProfileOf(userId: String): JSONObject? =
    store.collection("dating/profiles").orEmpty().firstOrNull { it.optString("_owner") == userId }

/** The next profile [me] has not yet liked or rejected and that suits their preferences; an ad every third swipe. */
private fun StubBackend.swipeState(me: JSONObject, match: JSONObject? = null): JSONObject {
    val out = JSONObject().put("hasSeenAllProfiles", false).put("hasReachedDailyLimit", false)
    match?.let { out.put("match", it) }
    if (me.optBoolean("isPaused")) return out
    val swiped = me.strings("_swiped")
    if (swiped.size >= 20) return out.put("hasReachedDailyLimit", true)
    if (swiped.size % 3 == 2 && !me.optBoolean("_adShown")) {
        store.collection("dating/ads")?.firstOrNull()?.let { me.put("_adShown", true); out.put("ad", store.hide(it)) }
    }
    val wanted = me.optJSONArray("genderPreferences")?.objects()?.map { it.optString("id") }.orEmpty()
    val next = store.collection("dating/profiles").orEmpty().firstOrNull { p ->
        p !== me && p.optBoolean("isPublished") && !p.optBoolean("isPaused") && p.optString("_owner") !in swiped &&
            (wanted.isEmpty() || p.optJSONObject("identifiesAs")?.optString("id") in wanted)
    } ?: return out.put("hasSeenAllProfiles", true)
    return out.put("profile", store.hide(next))
}

/** A vacancy as [userId] sees it: their rights on it and their chat about it. */
private fun StubBackend.vacancy(v: JSONObject, userId: String?): JSONObject {
    val own = v.optString("_owner") == userId
    val chat = store.collection("priviria/chats").orEmpty().firstOrNull { it.optString("vacancyId") == v.optString("id") && userId in it.strings("_users") }
    val author = user(v.optString("_owner"))
    return store.hide(v)
        .put("author", author?.let(store::hide) ?: JSONObject.NULL)
        .put("canEdit", own).put("canDelete", own).put("canViewApplicants", own)
        .put("canRespond", !own).put("hasResponded", !own && chat != null)
        .put("hasUnreadMessages", false)
        .put("chatId", if (own) JSONObject.NULL else chat?.get("id")?.toString() ?: JSONObject.NULL)
}

/** A chat about a vacancy as a list row: its applicant (the user who is not the poster) and its last message. */
private fun StubBackend.chatSummary(chat: JSONObject, userId: String?): JSONObject? {
    val v = store.find("priviria/vacancies", chat.optString("vacancyId")) ?: return null
    val applicant = user(chat.strings("_users").firstOrNull { it != v.optString("_owner") }) ?: return null
    val last = chat.optJSONArray("_messages")?.objects()?.lastOrNull()
    return JSONObject().put("chatId", chat.get("id").toString())
        .put("applicant", store.hide(applicant))
        .put("vacancy", vacancy(v, userId))
        .put("lastMessageTimestamp", last?.optLong("timestamp") ?: JSONObject.NULL)
        .put("lastMessageSenderName", last?.let { user(it.optString("_sender"))?.optString("firstName") } ?: "")
        .put("lastMessageText", last?.optString("text") ?: "")
        .put("hasUnreadMessages", false)
}

/** Profile fields and top sections for the appconfig's member and alumnus settings, when the seed has none. */
private fun profileConfig(profile: JSONObject) {
    if (!profile.has("fields")) profile.put("fields", JSONArray(listOf(
        JSONObject().put("id", "email").put("type", "single-line-text-field").put("label", "E-mail").put("keyboardType", "email")
            .put("readOnly", true).put("visibility", JSONArray(listOf("profile", "editInfo"))),
        JSONObject().put("id", "phone").put("type", "single-line-text-field").put("label", "Phone").put("keyboardType", "phone")
            .put("readOnly", false).put("canChangeVisibility", true).put("visibilityCheckboxLabel", "Show my phone number to members")
            .put("visibility", JSONArray(listOf("profile", "editInfo"))),
        JSONObject().put("id", "address").put("type", "single-line-text-field").put("label", "Address").put("readOnly", false)
            .put("visibility", JSONArray(listOf("profile", "editInfo"))),
        JSONObject().put("id", "postcode").put("type", "single-line-text-field").put("label", "Postcode").put("readOnly", false)
            .put("visibility", JSONArray(listOf("profile", "editInfo"))),
        JSONObject().put("id", "city").put("type", "single-line-text-field").put("label", "City").put("readOnly", false)
            .put("visibility", JSONArray(listOf("profile", "editInfo"))),
        JSONObject().put("id", "website").put("type", "single-line-text-field").put("label", "Website").put("keyboardType", "url")
            .put("readOnly", false).put("visibility", JSONArray(listOf("profile", "editInfo"))),
        JSONObject().put("id", "about").put("type", "multi-line-text-field").put("label", "About me").put("readOnly", false)
            .put("visibility", JSONArray(listOf("profile", "editInfo"))),
        JSONObject().put("id", "linkedInUrl").put("type", "single-line-text-field").put("label", "LinkedIn").put("keyboardType", "url")
            .put("readOnly", false).put("visibility", JSONArray(listOf("editInfo"))),
        JSONObject().put("id", "instagramUrl").put("type", "single-line-text-field").put("label", "Instagram").put("keyboardType", "url")
            .put("readOnly", false).put("visibility", JSONArray(listOf("editInfo"))),
    )))
    if (!profile.has("topSections")) profile.put("topSections", JSONArray().put(JSONObject().put("title", "My things").put("options", JSONArray(listOf(
        JSONObject().put("title", "My member cards").put("type", "creo-card"),
        JSONObject().put("title", "Split bill").put("type", "creo-split-bill"),
        JSONObject().put("title", "My enrolments").put("type", "calendar-enrollments"),
        JSONObject().put("title", "Association website").put("type", "url").put("url", "https://www.example.org/"),
    )))))
}

fun StubBackend.memberRoutes() {
    (store.data["appconfig"] as? JSONObject)?.let { config ->
        for (role in listOf("member", "alumnus")) config.optJSONObject(role)?.let { s ->
            profileConfig(s.optJSONObject("profile") ?: JSONObject().also { s.put("profile", it) })
        }
    }
    for (name in listOf("dating-jan.jpg", "dating-sara.jpg", "dating-anna.jpg", "dating-ad.jpg")) files[name] = "image/png" to PIXEL
    // more than one applicant and application to show: Anna answered Jan's bar job, Sara Anna's internship
    store.collection("priviria/chats")?.let { chats ->
        for ((vacancyId, users, text) in listOf(Triple("1", listOf("3", "1"), "I worked behind a bar for years."), Triple("3", listOf("2", "3"), "Is the internship still open?"))) {
            if (chats.none { it.optString("vacancyId") == vacancyId && it.strings("_users").toSet() == users.toSet() }) {
                val id = store.nextId(chats)
                chats += JSONObject().put("id", id).put("vacancyId", vacancyId).put("_users", JSONArray(users))
                    .put("_messages", JSONArray().put(JSONObject().put("id", "$id-1").put("text", text).put("imageUrl", JSONObject.NULL)
                        .put("timestamp", 1765900000L).put("_sender", users[0])))
            }
        }
    }

    // ----- careers: GET careers?filter=<filter option ids> -> sections {id, title, items}; an item by id -----
    route("GET", "careers") { c ->
        val filter = c.query["filter"].orEmpty().split(',').filter { it.isNotEmpty() }
        val items = store.collection("careers").orEmpty().filter { item ->
            filter.isEmpty() || item.optJSONArray("filterOptions")?.objects()?.any { it.optString("id") in filter } == true
        }
        ok(JSONObject().put("items", JSONArray(store.collection("careers/sections").orEmpty().map { s ->
            store.hide(s).put("items", JSONArray(items.filter { it.optString("_section") == s.optString("id") }.map(store::hide)))
        }.filter { it.getJSONArray("items").length() > 0 })))
    }
    route("GET", "career-items/{id}") { c ->
        store.find("careers", c.params.getValue("id"))?.let { ok(store.hide(it)) } ?: fail(404, "No such career item")
    }

    // ----- profile and members -----
    route("GET", "users/{id}") { c ->
        val user = user(if (c.params["id"] == "me") c.userId else c.params["id"]) ?: return@route fail(404, "No such user")
        ok(profile(user, c.userId))
    }
    route("GET", "userSummaries") { c ->
        val like = c.query["filter[fullName][LIKE]"].orEmpty().trim('%', ' ')
        var users = store.collection("users").orEmpty().filter { !it.optBoolean("_pending") && it.optString("fullName").contains(like, ignoreCase = true) }
        if (c.query["sort"] == "lastname") users = users.sortedBy { it.optString("lastName").ifEmpty { it.optString("fullName").substringAfterLast(' ') } }
        paged(users.map(store::hide), c.query)
    }
    // multipart {image}: the new photo becomes the user's image
    route("POST", "profilepictureupdate") { c ->
        val url = c.body.optString("imageUrl").takeIf { it.isNotEmpty() } ?: return@route fail(400, "No image received")
        c.user!!.put("imageUrl", url)
        ok(profile(c.user, c.userId))
    }
    // {<field id>: answer, <visibility key>: shown}; only fields the profile config lets the user edit
    route("POST", "userupdate") { c ->
        val user = c.user!!
        val config = (store.data["appconfig"] as? JSONObject)?.optJSONObject(user.optString("userType"))
            ?.optJSONObject("profile")?.optJSONArray("fields")?.objects().orEmpty()
        for (field in config) {
            val id = field.optString("id")
            if (!field.optBoolean("readOnly", true) && c.body.has(id)) user.put(id, c.body.get(id))
            val key = field.optString("visibilityKey", "show" + id.replaceFirstChar(Char::uppercase))
            if (field.optBoolean("canChangeVisibility") && c.body.has(key)) user.put(key, c.body.optBoolean(key))
        }
        if (c.body.has("email") && c.body.optString("email").isBlank()) return@route fail(400, "E-mail cannot be empty")
        ok(profile(user, c.userId))
    }
    for (method in listOf("POST", "DELETE")) route(method, "users/{id}/follow") { c ->
        val target = user(c.params["id"]) ?: return@route fail(404, "No such user")
        val following = c.user!!.strings("_following")
        if (target.get("id").toString() == c.userId) return@route fail(400, "You cannot follow yourself")
        following.remove(c.params["id"])
        if (method == "POST") following.add(c.params.getValue("id"))
        c.user.put("_following", JSONArray(following))
        ok(profile(target, c.userId))
    }
    // {target}: once per user and target
    route("POST", "congratulate") { c ->
        val target = c.body.optString("target")
        user(target) ?: return@route fail(404, "No such user")
        val list = store.collection("congratulations")!!
        if (list.any { it.optString("_from") == c.userId && it.optString("target") == target }) return@route fail(409, "Already congratulated")
        list += JSONObject().put("id", store.nextId(list)).put("target", target).put("_from", c.userId).put("timestamp", now())
        ok()
    }
    // {target}: one chug per target a day, after that 429
    route("POST", "chug") { c ->
        val target = c.body.optString("target")
        user(target) ?: return@route fail(404, "No such user")
        val list = store.collection("chugs")!!
        val today = now() / 86400
        if (list.any { it.optString("_from") == c.userId && it.optString("target") == target && it.optLong("timestamp") / 86400 == today })
            return@route fail(429, "You already sent a chug today")
        list += JSONObject().put("id", store.nextId(list)).put("target", target).put("_from", c.userId).put("timestamp", now())
        ok()
    }
    // [{id, startYear, endYear}]: the user becomes a member of exactly these groups
    route("POST", "groups") { c ->
        val chosen = c.body.optJSONArray("items")?.objects().orEmpty().associateBy { it.optString("id") }
        for (type in listOf("committee", "house", "year")) store.collection(type).orEmpty().forEach { item ->
            val members = item.strings("_members").filter { it != c.userId }.toMutableList()
            chosen[item.optString("id")]?.let { pick ->
                members += c.userId!!
                val years = item.optJSONObject("_years") ?: JSONObject().also { item.put("_years", it) }
                years.put(c.userId, JSONObject().put("startYear", pick.optInt("startYear", -1)).put("endYear", pick.optInt("endYear", -1)))
            }
            item.put("_members", JSONArray(members))
        }
        ok()
    }

    // ----- dating -----
    route("GET", "dating/profiles/me") { c ->
        val me = myDatingProfile(c) ?: return@route fail(403, "Dating is not available for you")
        ok(store.hide(me))
    }
    // multipart {description, identifiesAs, genderPreferences, media, image<n>}: saves and publishes the profile
    route("POST", "dating/profiles/me") { c ->
        val profiles = store.collection("dating/profiles")!!
        val me = myDatingProfile(c) ?: JSONObject().put("id", store.nextId(profiles).toString()).put("_owner", c.userId)
            .put("name", c.user!!.optString("firstName")).put("isPaused", false).also { profiles += it }
        val identifiesAs = store.collection("dating/genders/identifyAs")!!.firstOrNull { it.optString("id") == c.body.optString("identifiesAs") }
            ?: return@route fail(400, "Choose how you identify")
        val wanted = (c.body.opt("genderPreferences") as? JSONArray)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }.orEmpty()
        val media = (c.body.opt("media") as? JSONArray)?.objects().orEmpty().mapNotNull { m ->
            val url = if (m.optString("status") == "new") c.body.optString(m.optString("key") + "Url") else m.optString("url")
            url.takeIf { it.isNotEmpty() }?.let { JSONObject().put("type", "image").put("url", it).put("width", 800).put("height", 1000) }
        }
        if (media.isEmpty()) return@route fail(400, "Add at least one photo")
        me.put("description", c.body.optString("description")).put("identifiesAs", store.hide(identifiesAs))
            .put("genderPreferences", JSONArray(store.collection("dating/genders/preferences")!!.filter { it.optString("id") in wanted }.map(store::hide)))
            .put("media", JSONArray(media)).put("image", (c.user!!.opt("imageUrl") as? String).orEmpty())
            .put("isRegistered", true).put("isPublished", true)
        ok(store.hide(me))
    }
    // the member may still date: the profile loses what they filled in and is unpublished, so Dating opens the intro again
    route("DELETE", "dating/profiles/me") { c ->
        val me = myDatingProfile(c) ?: return@route fail(404, "No dating profile")
        me.put("description", "").put("identifiesAs", JSONObject.NULL).put("genderPreferences", JSONArray()).put("media", JSONArray())
            .put("isPaused", false).put("isPublished", false)
        ok()
    }
    route("GET", "dating/swipe") { c ->
        val me = myDatingProfile(c)?.takeIf { it.optBoolean("isPublished") } ?: return@route fail(403, "Dating is not available for you")
        ok(swipeState(me))
    }
    // {datingUserID, action: accept|reject}; a like back makes a match
    route("POST", "dating/swipe") { c ->
        val me = myDatingProfile(c)?.takeIf { it.optBoolean("isPublished") } ?: return@route fail(403, "Dating is not available for you")
        val other = store.collection("dating/profiles")!!.firstOrNull { it.optString("id") == c.body.optString("datingUserID") }
            ?: return@route fail(404, "No such profile")
        val otherUser = other.optString("_owner")
        me.put("_swiped", JSONArray(me.strings("_swiped") + otherUser)).remove("_adShown")
        var match: JSONObject? = null
        if (c.body.optString("action") == "accept") {
            other.put("_likes", JSONArray(other.strings("_likes") + c.userId!!))
            if (otherUser in me.strings("_likes")) {
                val matches = store.collection("dating/matches")!!
                matches += JSONObject().put("id", "m" + ((matches.mapNotNull { it.optString("id").removePrefix("m").toLongOrNull() }.maxOrNull() ?: 0) + 1)).put("_users", JSONArray(listOf(c.userId, otherUser))).put("date", now())
                match = JSONObject().put("me", store.hide(me)).put("other", store.hide(other))
            }
        }
        ok(swipeState(me, match))
    }
    route("GET", "dating/matches") { c ->
        paged(store.collection("dating/matches").orEmpty().filter { c.userId in it.strings("_users") }.mapNotNull { m ->
            val otherId = m.strings("_users").first { it != c.userId }
            val p = datingProfileOf(otherId) ?: return@mapNotNull null
            JSONObject().put("matchId", m.get("id").toString()).put("profileId", p.optString("id")).put("userId", otherId)
                .put("title", p.optString("name")).put("date", m.optLong("date")).put("image", p.optJSONArray("media")?.objects()?.firstOrNull()?.optString("url") ?: "")
        }, c.query)
    }
    route("DELETE", "dating/matches/{id}") { c ->
        val matches = store.collection("dating/matches")!!
        val match = matches.firstOrNull { it.optString("id") == c.params["id"] && c.userId in it.strings("_users") } ?: return@route fail(404, "No such match")
        matches.remove(match)
        ok()
    }
    // multipart {reason, image<n>}
    route("POST", "dating/profiles/{id}/report") { c ->
        store.find("dating/profiles", c.params.getValue("id")) ?: return@route fail(404, "No such profile")
        if (c.body.optString("reason").isBlank()) return@route fail(400, "Give a reason")
        val reports = store.collection("dating/reports")!!
        reports += store.merge(JSONObject().put("id", store.nextId(reports)), c.body).put("profileId", c.params["id"]).put("_from", c.userId)
        ok()
    }

    // ----- job market -----
    route("GET", "priviria/status") { c ->
        ok(JSONObject().put("canAddVacancy", c.user!!.optString("userType") == "alumnus" || c.user.optJSONObject("permissions")?.optBoolean("canAccessManager") == true))
    }
    route("GET", "priviria/vacancies") { c ->
        val filter = c.query["filter"].orEmpty().split(',').filter { it.isNotEmpty() }
        paged(store.collection("priviria/vacancies")!!.filter { filter.isEmpty() || it.optJSONObject("category")?.optString("id") in filter }
            .sortedByDescending { it.optLong("timestamp") }.map { vacancy(it, c.userId) }, c.query)
    }
    route("GET", "priviria/vacancies/me") { c ->
        paged(store.collection("priviria/vacancies")!!.filter { it.optString("_owner") == c.userId }.map { vacancy(it, c.userId) }, c.query)
    }
    route("GET", "priviria/vacancies/applications") { c ->
        paged(store.collection("priviria/chats").orEmpty().filter { chat ->
            c.userId in chat.strings("_users") && store.find("priviria/vacancies", chat.optString("vacancyId"))?.optString("_owner") != c.userId
        }.mapNotNull { chatSummary(it, c.userId) }, c.query)
    }
    route("GET", "priviria/vacancies/{id}") { c ->
        if (c.params["id"] == "info") return@route null
        store.find("priviria/vacancies", c.params.getValue("id"))?.let { ok(vacancy(it, c.userId)) } ?: fail(404, "No such vacancy")
    }
    route("GET", "priviria/vacancies/{id}/applicants") { c ->
        val v = store.find("priviria/vacancies", c.params.getValue("id")) ?: return@route fail(404, "No such vacancy")
        if (v.optString("_owner") != c.userId) return@route fail(403, "Only the poster sees the applicants")
        paged(store.collection("priviria/chats").orEmpty().filter { it.optString("vacancyId") == c.params["id"] }.mapNotNull { chatSummary(it, c.userId) }, c.query)
    }
    // withdraws the caller's response: their chat about the vacancy goes
    route("DELETE", "priviria/vacancies/{v}/chats/{c}") { c ->
        val chats = store.collection("priviria/chats")!!
        val chat = chats.firstOrNull { it.optString("id") == c.params["c"] && it.optString("vacancyId") == c.params["v"] && c.userId in it.strings("_users") }
            ?: return@route fail(404, "Chat not found")
        chats.remove(chat)
        ok()
    }
    // multipart {category, title, subtitle, description, image} (POST priviria/vacancies/<id> edits, with useExistingImage)
    fun saveVacancy(c: Call, existing: JSONObject?): Reply {
        val category = store.find("priviria/vacancy-categories", c.body.optString("category")) ?: return fail(400, "Choose a category")
        if (c.body.optString("title").isBlank()) return fail(400, "Give the vacancy a title")
        val list = store.collection("priviria/vacancies")!!
        val v = existing ?: JSONObject().put("id", store.nextId(list).toString()).put("_owner", c.userId).put("timestamp", now()).also { list.add(0, it) }
        v.put("category", store.hide(category)).put("title", c.body.optString("title")).put("subtitle", c.body.optString("subtitle"))
            .put("description", c.body.optString("description"))
        when {
            c.body.has("imageUrl") -> v.put("imageUrl", c.body.getString("imageUrl"))
            existing == null || !c.body.flag("useExistingImage") -> v.put("imageUrl", JSONObject.NULL)
        }
        return ok(vacancy(v, c.userId), if (existing == null) 201 else 200)
    }
    route("POST", "priviria/vacancies") { c -> saveVacancy(c, null) }
    route("POST", "priviria/vacancies/{id}") { c ->
        val v = store.find("priviria/vacancies", c.params.getValue("id")) ?: return@route fail(404, "No such vacancy")
        if (v.optString("_owner") != c.userId) return@route fail(403, "Only the poster can edit this vacancy")
        saveVacancy(c, v)
    }
}
