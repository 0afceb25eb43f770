// Stands in for the API server's card, shop, deal, split-bill, vacancy-chat, magazine, search and house-list endpoints,
// and for the payment page a top-up opens (a billing service: it answers unpaid until a test marks it paid).
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject

/** Cards of the logged-in user: `users/<id>/cards` in the seed, the card number is the id. */
private fun Call.cards(): MutableList<JSONObject> =
    backend.store.collection("users/$userId/cards") ?: mutableListOf<JSONObject>().also { backend.store.data["users/$userId/cards"] = it }

private fun Call.card(number: String?) = cards().firstOrNull { it.optString("cardNumber") == number }

private fun JSONObject.strings(key: String): List<String> = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }.orEmpty()

private fun now() = System.currentTimeMillis() / 1000

/** Adds a transaction of [amount] to [card]: its balance, last transaction and today's section change. */
private fun StubBackend.book(userId: String, card: JSONObject, title: String, amount: Double) {
    val time = now()
    card.put("balance", card.optDouble("balance", 0.0) + amount).put("lastTransaction", time)
    val key = "users/$userId/cards/${card.optString("cardNumber")}/transactions"
    val sections = store.collection(key) ?: mutableListOf<JSONObject>().also { store.data[key] = it }
    val today = time / 86400
    val section = sections.firstOrNull { it.optLong("timestamp") / 86400 == today }
        ?: JSONObject().put("id", "s$time").put("timestamp", time).put("amount", 0.0).put("transactions", JSONArray()).also { sections.add(0, it) }
    section.put("amount", section.optDouble("amount") + amount)
    section.getJSONArray("transactions").put(JSONObject().put("id", "t$time-${section.getJSONArray("transactions").length()}")
        .put("title", title).put("timestamp", time).put("amount", amount))
}

/**
 * What a paid payment page does: books the product's amount on the card and marks its top-up done. Only a test
 * calls this; the payment page itself never reports payment.
 */
fun StubBackend.markTopUpPaid(paymentId: String) {
    val payment = store.find("topUpPayments", paymentId) ?: error("No payment $paymentId")
    if (payment.optString("status") == "paid") return
    val userId = payment.getString("_owner")
    val card = store.collection("users/$userId/cards")?.firstOrNull { it.optString("cardNumber") == payment.optString("cardNumber") }
        ?: error("No card for payment $paymentId")
    val product = (store.data["memberCardTopUpInfo"] as JSONObject).getJSONArray("products").let { a ->
        (0 until a.length()).map(a::getJSONObject).first { it.optString("id") == payment.optString("productId") }
    }
    book(userId, card, product.optString("title"), product.optDouble("_amount"))
    card.put("topUpStatus", "success")
    payment.put("status", "paid")
}

/** A split-bill group as its member [userId] sees it, or null when the user is not in it (left or rejected). */
private fun StubBackend.groupFor(group: JSONObject, userId: String?): JSONObject? {
    val members = group.getJSONArray("_members").let { a -> (0 until a.length()).map(a::getJSONObject) }
    val mine = members.firstOrNull { it.optString("userId") == userId } ?: return null
    val status = mine.optString("status")
    if (status != "accepted" && status != "invited") return null
    val users = JSONArray()
    members.forEach { m ->
        val u = store.find("users", m.optString("userId")) ?: return@forEach
        users.put(JSONObject().put("id", u.get("id").toString()).put("title", u.optString("fullName")).put("subtitle", u.optString("subtitle"))
            .put("image", u.opt("imageUrl") ?: JSONObject.NULL).put("status", m.optString("status")).put("isAdmin", m.optBoolean("isAdmin")))
    }
    val taken = members.count { it.optString("status") in setOf("accepted", "invited") }
    val spots = (group.optInt("_maxMembers", 8) - taken).coerceAtLeast(0)
    return store.hide(group).put("status", status).put("isAdmin", mine.optBoolean("isAdmin")).put("users", users)
        .put("subtitle", if (status == "invited") "Invited" else "$taken members").put("availableSpots", spots)
        .put("availableSpotsText", "$spots spots left")
}

private fun StubBackend.chatMessage(message: JSONObject, userId: String?): JSONObject = store.hide(message)
    .put("isYours", message.optString("_sender") == userId).put("type", "chatMessage")

/** Messages of a chat, newest first. */
private fun JSONObject.messages(): List<JSONObject> = getJSONArray("_messages").let { a -> (0 until a.length()).map(a::getJSONObject) }.reversed()

fun StubBackend.cardRoutes() {
    // the PDF item of the More menu (seed start.json) points at this file
    files["statutes.pdf"] = "application/pdf" to pdf("Statutes")
    // ----- member cards -----
    route("POST", "users/me/cards/{n}/block") { c ->
        val card = c.card(c.params["n"]) ?: return@route fail(404, "Unknown card")
        ok(store.hide(card.put("isBlocked", true)))
    }
    // multipart {termsAndConditionsAccepted, memberCardPhoto}: a card number of 6 to 16 digits is registered to the user
    route("POST", "users/me/cards/{n}/register") { c ->
        val number = java.net.URLDecoder.decode(c.params.getValue("n"), "UTF-8").trim()
        val known = store.data.filterKeys { it.matches(Regex("users/\\d+/cards")) }.values
            .flatMap { @Suppress("UNCHECKED_CAST") (it as List<JSONObject>) }.any { it.optString("cardNumber") == number }
        when {
            !number.matches(Regex("\\d{6,16}")) -> fail(400, "A card number has 6 to 16 digits")
            !c.body.flag("termsAndConditionsAccepted") -> fail(400, "Accept the terms and conditions to add a card")
            !c.body.has("memberCardPhotoUrl") -> fail(400, "Add a photo of the card")
            known -> fail(409, "This card is already registered")
            else -> {
                c.cards().add(JSONObject().put("id", number).put("cardNumber", number).put("isBlocked", false)
                    .put("lastTransaction", now()).put("balance", 0.0).put("isRegistrationCard", false))
                ok(JSONObject().put("result", "accepted"))
            }
        }
    }
    // the cards a split-bill group or invitation can use: the user's unblocked cards, titled by their number
    route("GET", "users/me/registrationCards") { c ->
        ok(JSONObject().put("items", JSONArray(c.cards().filter { !it.optBoolean("isBlocked") }.map { store.hide(it).put("isRegistrationCard", true) })))
    }
    route("GET", "users/me/cards/{n}/top-up-info") { c ->
        val card = c.card(c.params["n"]) ?: return@route fail(404, "Unknown card")
        if (card.optBoolean("isBlocked")) return@route fail(400, "A blocked card cannot be topped up")
        ok(store.hide(store.data["memberCardTopUpInfo"] as JSONObject))
    }
    // ?productId= : a payment at the payment page, which the app opens; the card's top-up is pending until it is paid
    route("GET", "users/me/cards/{n}/top-up-paymenturl") { c ->
        val card = c.card(c.params["n"]) ?: return@route fail(404, "Unknown card")
        val products = (store.data["memberCardTopUpInfo"] as JSONObject).getJSONArray("products")
        if ((0 until products.length()).none { products.getJSONObject(it).optString("id") == c.query["productId"] }) return@route fail(400, "Choose an amount")
        val payments = store.collection("topUpPayments")!!
        val payment = JSONObject().put("id", store.nextId(payments)).put("cardNumber", card.optString("cardNumber"))
            .put("productId", c.query["productId"]).put("status", "open").put("_owner", c.userId)
        payments += payment
        card.put("topUpStatus", "pending")
        ok(JSONObject().put("paymentUrl", "${rootUrl}payments/${payment.get("id")}"))
    }
    // the payment page: open until markTopUpPaid; it returns to the app by the top-up-payment deep link
    route("GET", "payments/{id}", public = true) { c ->
        val payment = store.find("topUpPayments", c.params.getValue("id")) ?: return@route fail(404, "No such payment")
        Reply(200, "<html><body><h1>Payment ${payment.get("id")}</h1><p>Status: ${payment.optString("status")}</p></body></html>", "text/html; charset=utf-8")
    }

    // ----- shop -----
    for (shop in listOf("shop", "shop2")) {
        route("GET", "$shop/offers/{id}") { c ->
            offers(shop).firstOrNull { it.optString("id") == c.params["id"] }?.let { ok(store.hide(it)) } ?: fail(404, "Unknown offer")
        }
        // {items[{id,quantity}], termsAccepted, memberCardNumber}: errors in `message`
        route("POST", "$shop/orders") { c ->
            fun refuse(status: Int, message: String) = Reply(status, JSONObject().put("message", message))
            val lines = c.body.optJSONArray("items")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty().filter { it.optInt("quantity") > 0 }
            val useCards = (store.data["appconfig"] as? JSONObject)?.optJSONObject("member")?.optJSONObject(shop)?.optBoolean("useCreo") == true
            val offers = offers(shop)
            val priced = lines.map { line -> (offers.firstOrNull { it.optString("id") == line.optString("id") } ?: return@route refuse(400, "Unknown item")) to line.optInt("quantity") }
            val card = c.card(c.body.optString("memberCardNumber"))
            when {
                priced.isEmpty() -> refuse(400, "Your order is empty")
                !c.body.optBoolean("termsAccepted") -> refuse(400, "Accept the terms to order")
                useCards && card == null -> refuse(400, "Choose one of your member cards")
                useCards && card!!.optBoolean("isBlocked") -> refuse(400, "This member card is blocked")
                priced.any { (offer, n) -> n > offer.optInt("maxRemainingForUser") } -> refuse(409, "Not enough left of an item")
                else -> {
                    priced.forEach { (offer, n) -> offer.put("maxRemainingForUser", offer.optInt("maxRemainingForUser") - n) }
                    val total = priced.sumOf { (offer, n) -> offer.optDouble("price") * n }
                    if (useCards) book(c.userId!!, card!!, "Shop order", -total)
                    val orders = store.collection("$shop/orders") ?: mutableListOf<JSONObject>().also { store.data["$shop/orders"] = it }
                    val order = JSONObject().put("id", store.nextId(orders)).put("items", c.body.optJSONArray("items")).put("total", total).put("_owner", c.userId)
                    orders += order
                    ok(store.hide(order), 201)
                }
            }
        }
    }

    // ----- deals -----
    route("GET", "deal-items/{id}") { c ->
        store.collection("deals").orEmpty().flatMap { s -> s.optJSONArray("items")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty() }
            .firstOrNull { it.optString("id") == c.params["id"] }?.let { ok(store.hide(it)) } ?: fail(404, "Unknown deal")
    }

    // ----- split bill -----
    route("GET", "splitBill/groups") { c ->
        ok(JSONObject().put("items", JSONArray(store.collection("splitBill/groups")!!.mapNotNull { groupFor(it, c.userId) })))
    }
    route("GET", "splitBill/groups/{id}") { c ->
        store.find("splitBill/groups", c.params.getValue("id"))?.let { groupFor(it, c.userId) }?.let { ok(it) } ?: fail(404, "Group not found")
    }
    // {action: left | accepted | rejected, cardNumber, termsAccepted}
    route("PATCH", "splitBill/groups/{id}") { c ->
        val group = store.find("splitBill/groups", c.params.getValue("id")) ?: return@route fail(404, "Group not found")
        val me = group.getJSONArray("_members").let { a -> (0 until a.length()).map(a::getJSONObject) }.firstOrNull { it.optString("userId") == c.userId }
            ?: return@route fail(404, "Group not found")
        when (c.body.optString("action")) {
            "left" -> if (me.optString("status") != "accepted") fail(400, "You are not in this group") else { me.put("status", "left"); ok() }
            "rejected" -> if (me.optString("status") != "invited") fail(400, "There is no invitation to reject") else { me.put("status", "rejected"); ok() }
            "accepted" -> when {
                me.optString("status") != "invited" -> fail(400, "There is no invitation to accept")
                !c.body.optBoolean("termsAccepted") -> fail(400, "Accept the terms to join the group")
                c.card(c.body.optString("cardNumber"))?.takeIf { !it.optBoolean("isBlocked") } == null -> fail(400, "Choose one of your member cards")
                else -> { me.put("status", "accepted").put("cardNumber", c.body.optString("cardNumber")); ok() }
            }
            else -> fail(400, "Unknown action")
        }
    }
    // multipart {image, cardNumber, title, text, termsAccepted, users[ids]}: the creator is the group's admin
    route("POST", "splitBill/groups") { c ->
        val b = c.body
        val groups = store.collection("splitBill/groups")!!
        val invited = b.strings("users").filter { it != c.userId && store.find("users", it) != null }.distinct()
        when {
            b.optString("title").isBlank() -> fail(400, "Give the group a name")
            !b.flag("termsAccepted") -> fail(400, "Accept the terms to create a group")
            c.card(b.optString("cardNumber"))?.takeIf { !it.optBoolean("isBlocked") } == null -> fail(400, "Choose one of your member cards")
            invited.isEmpty() -> fail(400, "Invite at least one member")
            groups.any { g -> groupFor(g, c.userId)?.optString("status") == "accepted" } -> fail(409, "You already have an active group")
            else -> {
                val members = JSONArray().put(JSONObject().put("userId", c.userId).put("status", "accepted").put("isAdmin", true).put("cardNumber", b.optString("cardNumber")))
                invited.forEach { members.put(JSONObject().put("userId", it).put("status", "invited").put("isAdmin", false)) }
                val time = now()
                val group = JSONObject().put("id", store.nextId(groups)).put("title", b.optString("title")).put("text", b.optString("text"))
                    .put("imageUrl", b.opt("imageUrl") ?: JSONObject.NULL).put("createdAt", time).put("displayCreatedAt", "Today")
                    .put("_members", members).put("_maxMembers", 8)
                groups += group
                ok(groupFor(group, c.userId)!!, 201)
            }
        }
    }
    // ?filter[fullName][LIKE]=q, paged: the members a group can invite, the user excluded
    route("GET", "splitBill/users") { c ->
        val q = c.query["filter[fullName][LIKE]"].orEmpty().trim('%', ' ')
        val hits = store.collection("users")!!.filter { u ->
            u.opt("id").toString() != c.userId && u.strings("_scopes").contains("Member") && !u.optBoolean("_pending") &&
                u.optString("fullName").contains(q, ignoreCase = true)
        }
        val size = c.query["page[size]"]?.toIntOrNull() ?: 0
        val number = (c.query["page[number]"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        ok(JSONObject().put("items", JSONArray((if (size > 0) hits.drop((number - 1) * size).take(size) else hits).map { store.hide(it) })).put("count", hits.size))
    }

    // ----- vacancy chat -----
    fun chatOf(c: Call): JSONObject? = store.find("priviria/chats", c.params.getValue("c"))
        ?.takeIf { it.optString("vacancyId") == c.params["v"] && c.userId in it.strings("_users") }
    // ?lastReceivedItem=<oldest shown id>&pageSize=: the page of older messages, newest first
    route("GET", "priviria/vacancies/{v}/chats/{c}/messages") { c ->
        val chat = chatOf(c) ?: return@route fail(404, "Chat not found")
        var messages = chat.messages()
        c.query["lastReceivedItem"]?.takeIf { it.isNotEmpty() }?.let { last -> messages = messages.dropWhile { it.optString("id") != last }.drop(1) }
        ok(JSONObject().put("items", JSONArray(messages.take(c.query["pageSize"]?.toIntOrNull() ?: 20).map { chatMessage(it, c.userId) })))
    }
    // ?lastMessageId=: the messages after it, newest first; with none yet 204 No Content at once, as a long poll that
    // timed out (the app polls again after its retry delay; a call held open would keep the driver's settle waiting)
    route("GET", "priviria/vacancies/{v}/chats/{c}/poll-messages") { c ->
        val last = c.query["lastMessageId"].orEmpty()
        val chat = chatOf(c) ?: return@route fail(404, "Chat not found")
        val newer = chat.messages().let { all -> if (last.isEmpty()) all else all.takeWhile { it.optString("id") != last } }
        if (newer.isEmpty()) Reply(204, "") else ok(JSONObject().put("items", JSONArray(newer.map { chatMessage(it, c.userId) })))
    }
    fun send(c: Call, chat: JSONObject): JSONObject? {
        val text = c.body.optString("message").trim()
        if (text.isEmpty() && !c.body.has("imageUrl")) return null
        val all = chat.getJSONArray("_messages")
        val message = JSONObject().put("id", "${chat.get("id")}-${all.length() + 1}").put("text", text)
            .put("imageUrl", c.body.opt("imageUrl") ?: JSONObject.NULL).put("timestamp", now()).put("_sender", c.userId)
        all.put(message)
        return chatMessage(message, c.userId)
    }
    // multipart {message, image}: the first message about a vacancy opens the chat with the vacancy's poster
    route("POST", "priviria/vacancies/{v}/chats/create") { c ->
        val chats = store.collection("priviria/chats")!!
        val vacancy = store.find("priviria/vacancies", c.params.getValue("v"))
        val poster = vacancy?.opt("_owner")?.toString()
        val chat = chats.firstOrNull { it.optString("vacancyId") == c.params["v"] && c.userId in it.strings("_users") }
            ?: JSONObject().put("id", store.nextId(chats)).put("vacancyId", c.params["v"])
                .put("_users", JSONArray(listOfNotNull(c.userId, poster).distinct())).put("_messages", JSONArray())
        val message = send(c, chat) ?: return@route fail(400, "Write a message or add a photo")
        if (chat !in chats) chats += chat
        ok(JSONObject().put("chatId", chat.get("id").toString()).put("message", message), 201)
    }
    route("POST", "priviria/vacancies/{v}/chats/{c}/send-message") { c ->
        val chat = chatOf(c) ?: return@route fail(404, "Chat not found")
        send(c, chat)?.let { ok(it, 201) } ?: fail(400, "Write a message or add a photo")
    }

    // ----- magazine -----
    route("GET", "magazine") { c ->
        ok(store.hide(store.data["magazine"] as JSONObject).put("isOnlineOnly", c.user?.optBoolean("_onlineOnly") == true))
    }
    route("POST", "magazine/online-only") { c ->
        c.user!!.put("_onlineOnly", c.body.optBoolean("onlineOnly"))
        ok(JSONObject().put("isOnlineOnly", c.user.optBoolean("_onlineOnly")))
    }
    // the magazine issues as PDF files
    route("GET", "magazinefiles/{id}") { c ->
        val doc = (store.data["magazine"] as JSONObject).getJSONArray("documents").let { a -> (0 until a.length()).map(a::getJSONObject) }
            .firstOrNull { it.optString("id") == c.params["id"] } ?: return@route fail(404, "No such document")
        Reply(200, pdf(doc.optString("title")), "application/pdf")
    }

    // ----- search: people, and the news, calendar and careers items the other areas seed -----
    route("GET", "search") { c ->
        val q = c.query["q"].orEmpty().trim()
        if (q.length < 2) return@route ok(JSONArray())
        val hits = JSONArray()
        store.collection("users")!!.filter { !it.optBoolean("_pending") && it.optString("fullName").contains(q, ignoreCase = true) }.forEach {
            hits.put(JSONObject().put("id", it.get("id").toString()).put("title", it.optString("fullName")).put("subtitle", it.optString("subtitle"))
                .put("imageUrl", it.opt("imageUrl") ?: "").put("type", "user"))
        }
        for ((key, type) in listOf("news" to "news", "calendar" to "calendar", "careers" to "careers")) {
            store.collection(key).orEmpty().filter { it.optString("title").contains(q, ignoreCase = true) }.forEach {
                hits.put(JSONObject().put("id", it.get("id").toString()).put("title", it.optString("title")).put("subtitle", it.optString("subtitle"))
                    .put("date", it.opt("date") ?: it.opt("timestamp") ?: JSONObject.NULL).put("isMultipleDays", it.optBoolean("isMultipleDays"))
                    .put("imageUrl", it.opt("imageUrl") ?: "").put("type", type))
            }
        }
        ok(hits)
    }

    // ----- Normezo houses list -----
    route("GET", "normezo/houses/favorites") { _ ->
        ok(JSONObject().put("items", JSONArray(store.collection("normezo/houses")!!.filter { it.optBoolean("isFavorite") }.map { store.hide(it) })))
    }
    route("GET", "normezo/houses/filterOptions") { _ -> ok(JSONObject().put("items", JSONArray(store.collection("normezo/houseCategories")!!.map { store.hide(it) }))) }

    // ----- freshman introduction -----
    route("POST", "normezo/freshmen/me/updateIntroduction") { c ->
        val freshman = store.collection("normezo/freshmen")?.firstOrNull { it.opt("_owner")?.toString() == c.userId || it.opt("userId")?.toString() == c.userId }
            ?: return@route fail(404, "You have no freshman profile")
        ok(store.hide(freshman.put("introduction", c.body.optString("introduction").trim())))
    }
}

private fun StubBackend.offers(shop: String): List<JSONObject> = store.collection("$shop/activeOffers").orEmpty()
    .flatMap { it.optJSONArray("subCategories")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty() }
    .flatMap { it.optJSONArray("items")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty() }

/** A one-page PDF showing [title]. */
fun pdf(title: String): ByteArray {
    // Parentheses are dropped from the title instead of being escaped with a backslash, as PDF
    // literal strings allow, so a title such as "Issue (1)" is drawn as "Issue 1".
    val text = "BT /F1 24 Tf 72 720 Td (${title.replace("(", "").replace(")", "")}) Tj ET"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
