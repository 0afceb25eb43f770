// Stands in for the API server's start, account and menu endpoints: app-user registration, the version check,
// account activation, intro-week registration, the pending survey, the manager menu and anonymous messages.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneOffset

fun StubBackend.startRoutes() {
    // {appGuid, firmware, phoneType, pushToken, appState}: a device is known by its appGuid from then on
    route("POST", "appusercreate", public = true) { c ->
        val guid = c.body.optString("appGuid")
        if (guid.isEmpty()) return@route fail(400, "appGuid missing")
        val devices = store.collection("appusers")!!
        val device = devices.firstOrNull { it.optString("appGuid") == guid }
            ?: JSONObject().put("id", store.nextId(devices)).also { devices += it }
        ok(store.hide(store.merge(device, c.body)), 201)
    }
    // the same body for a device created before; an unknown appGuid is an error, so the app creates it again
    route("POST", "appuserupdate", public = true) { c ->
        val device = store.collection("appusers")!!.firstOrNull { it.optString("appGuid") == c.body.optString("appGuid") }
            ?: return@route fail(404, "Unknown app user")
        ok(store.hide(store.merge(device, c.body)))
    }
    // {buildVersion, platform} -> an update is available below latestBuildVersion and forced below minimumBuildVersion
    route("POST", "checkappversion", public = true) { c ->
        val v = store.data["appversion"] as JSONObject
        val build = c.body.optInt("buildVersion")
        ok(JSONObject().put("isUpdateAvailable", build < v.optInt("latestBuildVersion")).put("forceUpdate", build < v.optInt("minimumBuildVersion"))
            .put("dialogTitle", v.optString("dialogTitle")).put("dialogText", v.optString("dialogText")).put("appStoreUrl", v.optString("appStoreUrl")))
    }
    // {email, hasAcceptedDataUsage}: once per account; alumni must accept the use of their data. Errors in `error`.
    route("POST", "activate-user", public = true) { c ->
        val email = c.body.optString("email").trim()
        val user = store.collection("users")?.firstOrNull { it.optString("email").equals(email, ignoreCase = true) }
        val scopes = user?.optJSONArray("_scopes")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
        when {
            user == null -> fail(404, "No account is known for this email address")
            user.optBoolean("_activated") -> fail(409, "This account has already been activated")
            "Alumnus" in scopes && !c.body.optBoolean("hasAcceptedDataUsage") -> fail(400, "Accept the use of your data to activate your account")
            else -> { user.put("_activated", true); ok() }
        }
    }
    // multipart {image, firstName, prefix, lastName, email, phone, birthday, introduction, hasAcceptedPrivacyStatement}:
    // a pending intro-week account. Errors in `errorMessage`.
    route("POST", "register", public = true) { c ->
        val b = c.body
        val users = store.collection("users")!!
        val missing = listOf("firstName", "lastName", "email", "birthday", "introduction").filter { b.optString(it).isBlank() }
        when {
            missing.isNotEmpty() -> fail(400, "Fill in: ${missing.joinToString(", ")}")
            !b.flag("hasAcceptedPrivacyStatement") -> fail(400, "Accept the privacy statement to register")
            users.any { it.optString("email").equals(b.optString("email").trim(), ignoreCase = true) } -> fail(409, "This email address is already registered")
            runCatching { LocalDate.parse(b.optString("birthday")) }.isFailure -> fail(400, "Give the birthday as yyyy-MM-dd")
            else -> {
                val name = listOf(b.optString("firstName"), b.optString("prefix"), b.optString("lastName")).filter { it.isNotBlank() }.joinToString(" ")
                val user = JSONObject().put("id", store.nextId(users)).put("_scopes", JSONArray().put("BelraRexUser")).put("_pending", true)
                    .put("userType", "belrarex").put("fullName", name).put("subtitle", "Intro week")
                store.merge(user, b).put("imageUrl", b.opt("imageUrl") ?: JSONObject.NULL)
                    .put("birthday", LocalDate.parse(b.optString("birthday")).atStartOfDay(ZoneOffset.UTC).toEpochSecond())
                users += user
                ok(store.hide(user), 201)
            }
        }
    }
    // the first survey still pending for the logged-in user, else 404 (no survey)
    route("GET", "survey") { c ->
        store.collection("surveys")?.firstOrNull { s -> s.optJSONArray("_pendingFor")?.let { a -> (0 until a.length()).any { a.get(it).toString() == c.userId } } == true }
            ?.let { ok(store.hide(it)) } ?: fail(404, "No survey available")
    }
    // the manager menu is for users with manager rights only
    route("GET", "manager") { c ->
        if (c.user?.optJSONObject("permissions")?.optBoolean("canAccessManager") == true) null else fail(403, "No access to the manager menu")
    }
    // one menu item of any level (the root list or a list item's children)
    route("GET", "moremenu/{id}") { c ->
        store.data.keys.filter { it == "moremenu" || it.matches(Regex("moremenu/\\d+/children")) }.firstNotNullOfOrNull { k ->
            store.collection(k)?.firstOrNull { it.opt("id")?.toString() == c.params["id"] }
        }?.let { ok(store.hide(it)) } ?: fail(404, "No such menu item")
    }
    // {message}: kept without the sender
    route("POST", "anonymousMessages") { c ->
        if (c.body.optString("message").isBlank()) return@route fail(400, "Write a message first")
        val list = store.collection("anonymousMessages")!!
        val item = JSONObject().put("id", store.nextId(list)).put("message", c.body.optString("message")).put("date", System.currentTimeMillis() / 1000)
        list += item
        ok(item, 201)
    }
}
