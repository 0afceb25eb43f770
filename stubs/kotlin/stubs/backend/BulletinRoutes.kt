// Stands in for the API server's bulletin boards, news, comments, likes and reactions, photo orders, push creation
// and the member dashboard's poll; the plain lists and objects are in stubs/data/bulletin.json.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

private val BOARDS = listOf("bulletin", "bulletin2")
private val REACTIONS = listOf("like", "great", "compassion", "interesting", "funny")

private fun nowSeconds() = Instant.now().epochSecond

/** One page of [items] as the paged lists read it: `{items, count}`, `page[size]`/`page[number]` from the query. */
private fun pageOf(items: List<JSONObject>, query: Map<String, String>): Reply {
    val size = query["page[size]"]?.toIntOrNull() ?: 0
    val number = (query["page[number]"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val shown = if (size > 0) items.drop((number - 1) * size).take(size) else items
    return ok(JSONObject().put("items", JSONArray(shown)).put("count", items.size))
}

private fun JSONObject.objects(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** A user as the member parsers read it. */
private fun StubBackend.memberOf(id: Any?): JSONObject? = id?.toString()?.let { store.find("users", it) }?.let(store::hide)

private fun StubBackend.permission(userId: String?, name: String): Boolean =
    userId?.let { store.find("users", it) }?.optJSONObject("permissions")?.optBoolean(name) == true

/** A group of the directory (`committee`, `house`, `year` in the seed) by type and id. */
private fun StubBackend.groupOf(ref: JSONObject?): JSONObject? =
    ref?.let { r -> store.find(r.optString("type"), r.optString("id")) }

/** Groups [userId] is a member of: the ones they may post a bulletin for. */
private fun StubBackend.memberGroupsOf(userId: String): List<JSONObject> =
    listOf("committee", "house", "year").flatMap { type -> store.collection(type).orEmpty() }
        .filter { g -> g.optJSONArray("_members")?.let { m -> (0 until m.length()).any { m.get(it).toString() == userId } } == true }

/** A bulletin as [userId] sees it: owner, author, reaction counts and own reaction, comment count, may delete. */
private fun StubBackend.bulletinOf(board: String, b: JSONObject, userId: String?): JSONObject {
    val reactions = b.objects("_reactions").objects()
    val counts = JSONObject().also { c -> REACTIONS.forEach { type -> c.put(type, reactions.count { it.optString("type") == type }) } }
    val author = memberOf(b.opt("_owner"))
    val owner = if (b.optString("ownerType") == "ixvario") groupOf(b.optJSONObject("_ownerItem"))?.let(store::hide) else author
    return store.hide(b)
        .put("owner", owner ?: JSONObject.NULL)
        .put("user", author ?: JSONObject.NULL)
        .put("reactionCounts", counts)
        .put("reaction", reactions.firstOrNull { it.opt("user")?.toString() == userId }?.optString("type") ?: JSONObject.NULL)
        .put("commentCount", store.collection("$board/${b.opt("id")}/comments")?.size ?: 0)
        .put("canDelete", userId != null && (b.opt("_owner")?.toString() == userId || permission(userId, "canAccessManager")))
        .put("bulletinType", board)
}

/** A news item as [userId] sees it: like count, own like and comment count. */
private fun StubBackend.newsOf(n: JSONObject, userId: String?): JSONObject {
    val likes = n.objects("_likes").objects()
    return store.hide(n)
        .put("likeCount", likes.size)
        .put("liked", likes.any { it.opt("user")?.toString() == userId })
        .put("commentCount", store.collection("news/${n.opt("id")}/comments")?.size ?: 0)
}

/** A like or reaction as the likes list reads it. */
private fun StubBackend.likeOf(id: Int, entry: JSONObject): JSONObject? = memberOf(entry.opt("user"))?.let { user ->
    JSONObject().put("id", id.toString()).put("createdAt", entry.optLong("at")).put("user", user).put("type", entry.optString("type", "like"))
}

private fun StubBackend.commentOf(comment: JSONObject, userId: String?): JSONObject? = memberOf(comment.opt("_user"))?.let { user ->
    store.hide(comment).put("user", user)
        .put("canDelete", userId != null && (comment.opt("_user")?.toString() == userId || permission(userId, "canAccessManager")))
}

/** The item that holds comments at `<list>/<id>`, if it exists. */
private fun StubBackend.commented(list: String, id: String): JSONObject? = store.find(list, id)

private fun StubBackend.pollOf(poll: JSONObject, userId: String?): JSONObject {
    val votes = poll.optJSONObject("_votes") ?: JSONObject().also { poll.put("_votes", it) }
    val counts = votes.keys().asSequence().groupingBy { votes.getString(it) }.eachCount()
    val total = votes.length()
    val mine = userId?.let { votes.optString(it, null) }
    val options = JSONArray(poll.objects("options").objects().map { o ->
        JSONObject().put("id", o.getString("id")).put("title", o.optString("title"))
            .put("percentage", if (total == 0) 0.0 else (counts[o.getString("id")] ?: 0).toDouble() / total)
            .put("selected", o.getString("id") == mine)
    })
    return store.hide(poll).put("options", options).put("totalVoteCount", total).put("voted", mine != null)
}

fun StubBackend.bulletinRoutes() {
    // ----- bulletin boards: lists per category, detail, create (multipart), delete, reactions -----
    for (board in BOARDS) {
        route("GET", board) { c ->
            val category = c.query["filter[category]"]
            pageOf(store.collection(board)!!.filter { category.isNullOrEmpty() || it.optJSONObject("category")?.optString("id") == category }
                .sortedByDescending { it.optLong("createdAt") }.map { bulletinOf(board, it, c.userId) }, c.query)
        }
        // Other names below the board (the categories) fall through to the seed's lists.
        route("GET", "$board/{id}") { c -> store.find(board, c.params.getValue("id"))?.let { ok(bulletinOf(board, it, c.userId)) } }
        route("POST", board) { c ->
            val userId = c.userId!!
            val title = c.body.optString("title").trim()
            val description = c.body.optString("description").trim()
            val category = store.find("$board/categories", c.body.optString("categoryId"))
            val ownerId = c.body.optString("ownerId").takeIf { it.isNotEmpty() }
            val group = ownerId?.let { id -> memberGroupsOf(userId).firstOrNull { it.optString("id") == id } }
            when {
                title.isEmpty() || description.isEmpty() -> fail(400, "A bulletin needs a title and a description")
                category == null -> fail(400, "Choose a category")
                ownerId != null && group == null -> fail(403, "You cannot post for this group")
                else -> {
                    val list = store.collection(board)!!
                    val time = nowSeconds()
                    val media = JSONArray(c.body.keys().asSequence().filter { it.matches(Regex("image\\d+Url")) }.sorted()
                        .map { JSONObject().put("type", "image").put("url", c.body.getString(it)) }.toList())
                    val item = JSONObject().put("id", store.nextId(list).toString()).put("title", title).put("description", description)
                        .put("createdAt", time).put("createdAtDisplay", DISPLAY_DATE.format(Instant.ofEpochSecond(time).atZone(ZoneOffset.UTC)))
                        .put("media", media).put("category", store.hide(category)).put("_owner", userId.toLong()).put("_reactions", JSONArray())
                        .put("ownerType", if (group != null) "ixvario" else "user")
                    group?.let { item.put("_ownerItem", JSONObject().put("type", it.optString("type")).put("id", it.optString("id"))) }
                    list.add(0, item)
                    ok(bulletinOf(board, item, userId), 201)
                }
            }
        }
        route("DELETE", "$board/{id}") { c ->
            val item = store.find(board, c.params.getValue("id")) ?: return@route fail(404, "No such bulletin")
            if (!bulletinOf(board, item, c.userId).optBoolean("canDelete")) return@route fail(403, "You cannot delete this bulletin")
            store.collection(board)!!.remove(item)
            ok()
        }
        // body {type}: a reaction type sets the user's reaction, none removes it -> {reactionCounts, reaction}
        route("POST", "$board/{id}/reactions") { c ->
            val item = store.find(board, c.params.getValue("id")) ?: return@route fail(404, "No such bulletin")
            val reactions = item.objects("_reactions")
            val kept = reactions.objects().filter { it.opt("user")?.toString() != c.userId }
            val type = c.body.optString("type").takeIf { it in REACTIONS }
            item.put("_reactions", JSONArray(kept + listOfNotNull(type?.let { JSONObject().put("user", c.userId!!.toLong()).put("type", it).put("at", nowSeconds()) })))
            val shown = bulletinOf(board, item, c.userId)
            ok(JSONObject().put("reactionCounts", shown.get("reactionCounts")).put("reaction", shown.get("reaction")))
        }
        route("GET", "$board/{id}/reactions") { c ->
            val item = store.find(board, c.params.getValue("id")) ?: return@route fail(404, "No such bulletin")
            pageOf(item.objects("_reactions").objects().mapIndexedNotNull { i, r -> likeOf(i + 1, r) }, c.query)
        }
    }
    // The bulletins a group posted, newest first (the bulletin page of a group's detail).
    route("GET", "{type}/{id}/bulletin") { c ->
        val type = c.params.getValue("type")
        val id = c.params.getValue("id")
        pageOf(store.collection("bulletin")!!.filter { b -> b.optJSONObject("_ownerItem")?.let { it.optString("type") == type && it.optString("id") == id } == true }
            .sortedByDescending { it.optLong("createdAt") }.map { bulletinOf("bulletin", it, c.userId) }, c.query)
    }

    // ----- news: list, detail, post (multipart, news managers), delete, likes -----
    route("GET", "news") { c -> pageOf(store.collection("news")!!.sortedByDescending { it.optLong("date") }.map { newsOf(it, c.userId) }, c.query) }
    route("GET", "news/{id}") { c -> store.find("news", c.params.getValue("id"))?.let { ok(newsOf(it, c.userId)) } }
    route("POST", "news") { c ->
        val title = c.body.optString("title").trim()
        val text = c.body.optString("text").trim()
        val date = runCatching { LocalDate.parse(c.body.optString("publicationDate")) }.getOrNull()
        when {
            !permission(c.userId, "canPostNews") -> fail(403, "You may not post news")
            title.isEmpty() || text.isEmpty() || date == null -> fail(400, "A news item needs a title, a date and a text")
            else -> {
                val list = store.collection("news")!!
                val media = JSONArray(c.body.keys().asSequence().filter { it.matches(Regex("image\\d+Url")) }.sorted()
                    .map { JSONObject().put("type", "image").put("url", c.body.getString(it)) }.toList())
                val item = JSONObject().put("id", store.nextId(list).toString()).put("title", title).put("text", text)
                    .put("date", date.atStartOfDay(ZoneOffset.UTC).toEpochSecond()).put("displayDate", DISPLAY_DATE.format(date))
                    .put("media", media).put("_likes", JSONArray())
                list.add(0, item)
                ok(newsOf(item, c.userId), 201)
            }
        }
    }
    route("DELETE", "news/{id}") { c ->
        val item = store.find("news", c.params.getValue("id")) ?: return@route fail(404, "No such news item")
        if (!permission(c.userId, "canPostNews")) return@route fail(403, "You may not delete news")
        store.collection("news")!!.remove(item)
        ok()
    }
    route("POST", "news/{id}/likes") { c ->
        val item = store.find("news", c.params.getValue("id")) ?: return@route fail(404, "No such news item")
        val likes = item.objects("_likes")
        if (likes.objects().none { it.opt("user")?.toString() == c.userId }) likes.put(JSONObject().put("user", c.userId!!.toLong()).put("at", nowSeconds()))
        ok(newsOf(item, c.userId))
    }
    route("DELETE", "news/{id}/likes/me") { c ->
        val item = store.find("news", c.params.getValue("id")) ?: return@route fail(404, "No such news item")
        item.put("_likes", JSONArray(item.objects("_likes").objects().filter { it.opt("user")?.toString() != c.userId }))
        ok(newsOf(item, c.userId))
    }
    route("GET", "news/{id}/likes") { c ->
        val item = store.find("news", c.params.getValue("id")) ?: return@route fail(404, "No such news item")
        pageOf(item.objects("_likes").objects().mapIndexedNotNull { i, l -> likeOf(i + 1, l) }, c.query)
    }

    // ----- comments of a news item or a bulletin: list (newest first), post with mentions, delete own -----
    route("GET", "{list}/{id}/comments") { c ->
        commented(c.params.getValue("list"), c.params.getValue("id")) ?: return@route fail(404, "No such item")
        val comments = store.collection(c.path).orEmpty()
        pageOf(comments.sortedByDescending { it.optLong("createdAt") }.mapNotNull { commentOf(it, c.userId) }, c.query)
    }
    // body {comment: [{type: text, text} | {type: mention, userId, text}]}; kept as the JSON text of those parts
    route("POST", "{list}/{id}/comments") { c ->
        commented(c.params.getValue("list"), c.params.getValue("id")) ?: return@route fail(404, "No such item")
        val parts = c.body.optJSONArray("comment")
        if (parts == null || parts.objects().all { it.optString("text").isBlank() }) return@route fail(400, "A comment needs a text")
        val comments = store.collection(c.path) ?: mutableListOf<JSONObject>().also { store.data[c.path] = it }
        val comment = JSONObject().put("id", store.nextId(comments).toString()).put("comment", parts.toString())
            .put("createdAt", nowSeconds()).put("_user", c.userId!!.toLong())
        comments.add(comment)
        ok(commentOf(comment, c.userId)!!, 201)
    }
    route("DELETE", "{list}/{id}/comments/{commentId}") { c ->
        val key = "${c.params.getValue("list")}/${c.params.getValue("id")}/comments"
        val comment = store.find(key, c.params.getValue("commentId")) ?: return@route fail(404, "No such comment")
        if (commentOf(comment, c.userId)?.optBoolean("canDelete") != true) return@route fail(403, "You cannot delete this comment")
        store.collection(key)!!.remove(comment)
        ok()
    }

    // ----- photo order: {memberCardNumber, termsAccepted, items: [{id}]}; the card is charged by the server -----
    route("POST", "photoalbums/{id}/photos/order") { c ->
        val album = store.find("photoalbums", c.params.getValue("id")) ?: return@route fail(404, "No such album")
        val photos = store.collection("photoalbums/${album.opt("id")}/photos").orEmpty()
        val items = c.body.optJSONArray("items")?.objects().orEmpty().map { it.optString("id") }
        val card = store.collection("users/${c.userId}/cards")?.firstOrNull { it.optString("cardNumber") == c.body.optString("memberCardNumber") }
        when {
            // When every check passes, the stub only answers with an empty success: no card
            // balance changes and no order is kept, whereas the server charges the card.
            !album.optBoolean("canOrderPhotos") -> fail(403, "Photos of this album cannot be ordered")
            !c.body.optBoolean("termsAccepted") -> fail(400, "Accept the terms to order")
            card == null -> fail(400, "Choose one of your member cards")
            card.optBoolean("isBlocked") -> fail(400, "This member card is blocked")
            items.isEmpty() || items.any { id -> photos.none { it.optString("id") == id } } -> fail(400, "Choose photos of this album")
            else -> ok()
        }
    }

    // ----- push: target filter options per level, and sending a push (the server delivers it) -----
    route("GET", "push/targetFilterOptions") { c ->
        val parent = c.query["parent"].orEmpty().split(',').lastOrNull().orEmpty()
        pageOf(store.collection("push/targetFilterOptions")!!.filter { it.optString("_parent") == parent }.map(store::hide), c.query)
    }
    // body {title, target, targetId?, message, newsItem?} -> the sent push as the push list reads it
    route("POST", "push") { c ->
        val title = c.body.optString("title").trim()
        val message = c.body.optString("message").trim()
        when {
            !permission(c.userId, "canSendPush") -> fail(403, "You may not send pushes")
            title.isEmpty() || message.isEmpty() || c.body.optString("target").isEmpty() -> fail(400, "A push needs a title, a target and a message")
            message.length > 150 -> fail(400, "The message is longer than 150 characters")
            else -> {
                // A sent push is only stored here, newest first in the push list; the stub
                // delivers nothing to any device, whereas the server delivers the push.
                val list = store.collection("push") ?: mutableListOf<JSONObject>().also { store.data["push"] = it }
                val newsItem = c.body.optString("newsItem").takeIf { it.isNotEmpty() }
                val data = JSONObject().put("type", if (newsItem != null) "news" else "general").put("title", title).put("message", message)
                newsItem?.let { data.put("itemId", it) }
                val push = JSONObject().put("id", store.nextId(list)).put("date", nowSeconds()).put("title", title).put("message", message)
                    .put("data", data).put("_target", c.body.optString("target")).put("_targetId", c.body.optString("targetId"))
                list.add(0, push)
                ok(store.hide(push), 201)
            }
        }
    }

    // ----- dashboard poll: the current poll as the user sees it, and a vote (one per user) -----
    route("GET", "poll") { c -> (store.data["poll"] as? JSONObject)?.let { ok(pollOf(it, c.userId)) } ?: fail(404, "No poll") }
    route("POST", "poll/{id}/vote") { c ->
        val poll = (store.data["poll"] as? JSONObject)?.takeIf { it.optString("id") == c.params.getValue("id") } ?: return@route fail(404, "No such poll")
        val optionId = c.body.optString("optionId")
        val votes = poll.optJSONObject("_votes") ?: JSONObject().also { poll.put("_votes", it) }
        when {
            poll.objects("options").objects().none { it.optString("id") == optionId } -> fail(400, "Choose one of the options")
            votes.has(c.userId!!) -> fail(400, "You already voted")
            else -> {
                votes.put(c.userId, optionId)
                ok(pollOf(poll, c.userId))
            }
        }
    }

}

private val DISPLAY_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC)
