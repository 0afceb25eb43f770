// Stands in for the API server's login (POST login; users/me is the generic `users` resource of the logged-in user).
package stubs.backend

import org.json.JSONObject

/** The login kinds a scope stands for: LoginRequest sends UserRole names (Member, Alumnus, BelraRexUser). */
private fun scopeKey(scope: String) = scope.lowercase().filter(Char::isLetter).let { if (it == "belrarex") "belrarexuser" else it }

fun StubBackend.authRoutes() {
    // body {email, password, scope, privacyPolicy} -> {"data": {"accessToken", "member": {"id", "name"}}}; errors in `error`
    route("POST", "login", public = true) { c ->
        val email = c.body.optString("email").trim()
        val user = store.collection("users")?.firstOrNull { it.optString("email").equals(email, ignoreCase = true) }
        val scopes = user?.optJSONArray("_scopes")?.let { a -> (0 until a.length()).map { scopeKey(a.getString(it)) } }.orEmpty()
        when {
            user == null || user.optString("_password") != c.body.optString("password") -> fail(401, "Unknown email address or wrong password")
            scopeKey(c.body.optString("scope")) !in scopes -> fail(403, "This account cannot log in here")
            !c.body.optBoolean("privacyPolicy") && !user.optBoolean("_privacyAccepted") -> fail(400, "Accept the privacy statement to log in")
            else -> {
                user.put("_privacyAccepted", true)
                val member = JSONObject().put("id", user.get("id").toString()).put("name", user.optString("fullName"))
                ok(JSONObject().put("data", JSONObject().put("accessToken", newToken(user)).put("member", member)))
            }
        }
    }
}
