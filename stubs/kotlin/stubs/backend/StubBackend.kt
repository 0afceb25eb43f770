// Stands in for the association's API server (<root>/api/...): an in-memory JSON backend on the loopback address.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/*
 * Settings (system property, else environment variable):
 *   stub.port / STUB_PORT  port on the loopback address, 0 or unset = a free port (read [StubBackend.port])
 *   stub.seed / STUB_SEED  seed file, default stubs/data/seed.json (looked up from the working folder upwards)
 *   stub.log  / STUB_LOG   "true" prints one line per request on stderr
 * After start the root URL ("http://127.0.0.1:<port>/", the app's ApiConfig root) is in the system property stub.url.
 *
 * Seed accounts (password, login scope): jan@example.org (member123, Member, manager rights),
 * sara@example.org (member123, Member), anna@example.org (alumnus123, Alumnus), tom@example.org (intro123, BelraRexUser).
 *
 * Start alone: `main` below (class stubs.backend.StubBackendKt).
 */

/** One request as handlers see it: [path] is the part below `api/` without the part prefix ([part]: general, alumni, lustrum, belrarex). */
class Call(
    val backend: StubBackend, val method: String, val part: String?, val path: String,
    val query: Map<String, String>, val body: JSONObject, val appUser: String?, val token: String?, val user: JSONObject?,
) {
    /** The `{name}` placeholders of the matched route. */
    var params: Map<String, String> = emptyMap()
    val userId: String? get() = user?.opt("id")?.toString()
}

class Reply(val status: Int, val body: Any, val type: String = "application/json; charset=utf-8")

fun ok(body: Any = JSONObject(), status: Int = 200) = Reply(status, body)

/** The error body: ObjectRequest, JsonRequest2 and BaseRequest read `errorMessage`, LoginRequest and UserUpdateRequest read `error`. */
fun fail(status: Int, message: String) = Reply(status, JSONObject().put("errorMessage", message).put("error", message))

private class Route(val method: String, val pattern: List<String>, val public: Boolean, val handler: (Call) -> Reply?)

class StubBackend(port: Int = setting("stub.port", "STUB_PORT")?.toInt() ?: 0, seedFile: File = defaultSeed()) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int
    val rootUrl: String
    val store: Store
    /** Bearer token -> id of the user it was issued to. */
    val sessions = HashMap<String, String>()
    /** Uploaded files (multipart parts with a filename) at `files/<id>`, and the files the seed names at `files/<path>`. */
    val files = HashMap<String, Pair<String, ByteArray>>()
    /** Method and path of each request, oldest first (a test counts them). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    private val routes = mutableListOf<Route>()
    private val publicPaths: List<String>
    private val log = setting("stub.log", "STUB_LOG") == "true"

    init {
        server.createContext("/") { ex -> try { respond(ex, handle(ex)) } finally { ex.close() } }
        // several calls at once (a chat's long poll waits for messages); handlers run one at a time under this lock
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start() // the bound port is known once started; no one can call before this constructor returns
        this.port = server.address.port
        rootUrl = "http://${server.address.address.hostAddress}:${this.port}/"
        // seed.json, then each other *.json beside it (one per area): lists, options and public paths merged
        val texts = listOf(seedFile) + seedFile.parentFile.listFiles { f -> f.name.endsWith(".json") && f != seedFile }.orEmpty().sorted()
        val seed = JSONObject(texts[0].readText().replace("{root}", rootUrl))
        texts.drop(1).forEach { f ->
            val more = JSONObject(f.readText().replace("{root}", rootUrl))
            for (key in listOf("resources", "options")) more.optJSONObject(key)?.let { m -> m.keys().forEach { seed.getJSONObject(key).put(it, m.get(it)) } }
            more.optJSONArray("public")?.let { a -> (0 until a.length()).forEach { seed.getJSONArray("public").put(a.get(it)) } }
        }
        store = Store(seed)
        publicPaths = seed.optJSONArray("public")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
        areas.forEach { it(this) }
        // each file the seed names that no area serves: a placeholder (a PDF page or a small picture)
        texts.flatMap { f -> Regex("\\{root}files/([^\"]+)").findAll(f.readText()).map { it.groupValues[1] } }.forEach { name ->
            files.getOrPut(name) { if (name.endsWith(".pdf")) "application/pdf" to pdf(name) else "image/png" to placeholder(name) }
        }
        System.setProperty("stub.url", rootUrl)
    }

    fun stop() = server.stop(0)

    /**
     * Registers a special handler. [pattern] is a path below `api/` without the part prefix, with `{name}`
     * placeholders (`news/{id}/likes`). A handler that returns null hands the call on to the next matching route, then
     * to the generic resources.
     */
    fun route(method: String, pattern: String, public: Boolean = false, handler: (Call) -> Reply?) {
        routes += Route(method, pattern.split('/'), public, handler)
    }

    /** Issues a bearer token for [user]. */
    fun newToken(user: JSONObject): String = UUID.randomUUID().toString().also { sessions[it] = user.get("id").toString() }

    private fun handle(ex: HttpExchange): Reply = try {
        requests += "${ex.requestMethod} ${ex.requestURI.path}"
        val segments = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        if (segments.firstOrNull() == "files") {
            files[segments.drop(1).joinToString("/")]?.let { Reply(200, it.second, it.first) } ?: fail(404, "No such file")
        } else {
            var rest = if (segments.firstOrNull() == "api") segments.drop(1) else segments
            val part = rest.firstOrNull()?.takeIf { it in PARTS }
            if (part != null) rest = rest.drop(1)
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
            val call = Call(this, ex.requestMethod.uppercase(), part, rest.joinToString("/"), parseQuery(ex.requestURI.rawQuery),
                readBody(ex), ex.requestHeaders.getFirst("App-User"), token, token?.let(sessions::get)?.let { store.find("users", it) })
            val route = routes.firstOrNull { it.method == call.method && match(it.pattern, rest)?.also { p -> call.params = p } != null }
            val public = route?.public ?: publicPaths.any { call.path == it || call.path.startsWith("$it/") }
            when {
                !public && call.user == null -> fail(401, if (token == null) "Not logged in" else "Invalid or expired access token")
                !public && call.appUser == null -> fail(400, "App-User header missing")
                else -> synchronized(this) { routes.filter { it.method == call.method }.firstNotNullOfOrNull { r -> match(r.pattern, rest)?.let { p -> call.params = p; r.handler(call) } } ?: store.handle(call) }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        fail(500, "Stub backend error: ${e.message}")
    }.also { if (log) System.err.println("stub: ${ex.requestMethod} ${ex.requestURI} -> ${it.status}") }

    private fun respond(ex: HttpExchange, reply: Reply) {
        val bytes = (reply.body as? ByteArray) ?: reply.body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = HashMap<String, String>()
        for ((p, s) in pattern.zip(segments)) if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
        return params
    }

    /** JSON, multipart (BaseRequest, ParsedRequest) or url-encoded bodies, all as one JSONObject. */
    private fun readBody(ex: HttpExchange): JSONObject {
        val bytes = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val text = String(bytes).trim()
        return when {
            type.startsWith("multipart/") -> multipart(bytes, type.substringAfter("boundary=").substringBefore(';').trim('"'))
            text.isEmpty() -> JSONObject()
            text.startsWith("[") -> JSONObject().put("items", JSONArray(text))
            text.startsWith("{") -> JSONObject(text)
            else -> JSONObject().apply { parseQuery(text).forEach { (k, v) -> put(k, coerce(v)) } }
        }
    }

    /** Text parts become fields; a file part `x` is kept in [files] and its URL goes into the field `xUrl`. */
    private fun multipart(bytes: ByteArray, boundary: String): JSONObject {
        val out = JSONObject()
        for (raw in String(bytes, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = raw.substringBefore("\r\n\r\n", "")
            val name = Regex("(?<![a-z])name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (name.isNullOrEmpty()) continue
            val content = raw.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if ("filename=" in head) {
                val id = UUID.randomUUID().toString()
                files[id] = (Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream") to content
                out.put(name + "Url", "${rootUrl}files/$id")
            } else out.put(name, coerce(String(content, Charsets.UTF_8)))
        }
        return out
    }

    companion object {
        val PARTS = setOf("general", "alumni", "lustrum", "belrarex")

        /** The special handlers, one extension function per area in its own file; a new area adds itself here. */
        val areas: List<StubBackend.() -> Unit> = listOf(StubBackend::authRoutes, StubBackend::startRoutes, StubBackend::cardRoutes, StubBackend::introWeekRoutes, StubBackend::calendarRoutes, StubBackend::memberRoutes, StubBackend::bulletinRoutes)

        fun setting(property: String, env: String): String? = System.getProperty(property) ?: System.getenv(env)

        fun defaultSeed(): File = setting("stub.seed", "STUB_SEED")?.let(::File)
            ?: generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/data/seed.json") }.firstOrNull { it.isFile }
            ?: error("stubs/data/seed.json not found: set stub.seed")

        fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

        /** A form value as JSON: booleans, whole numbers that keep their spelling, and JSON text; else the string. */
        fun coerce(v: String): Any = when {
            v == "true" || v == "false" -> v.toBoolean()
            v.startsWith("{") || v.startsWith("[") -> runCatching { JSONTokener(v).nextValue() }.getOrDefault(v)
            v.toLongOrNull()?.toString() == v -> v.toLong()
            else -> v
        }
    }
}

/** A small PNG picture: one solid circle, its colour taken from [name], on a light ground. */
fun placeholder(name: String): ByteArray {
    val image = java.awt.image.BufferedImage(96, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
    val colour = 0x404040 or (name.hashCode() and 0xBFBFBF)
    for (x in 0 until 96) for (y in 0 until 64) image.setRGB(x, y, if ((x - 48) * (x - 48) + (y - 32) * (y - 32) < 24 * 24) colour else 0xEEEEEE)
    return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
}

/** A yes/no field of a body: JSON sends true or false, multipart requests send a BooleanParameter as "1" or "0". */
fun JSONObject.flag(key: String) = optBoolean(key) || optInt(key) == 1

/** Starts the backend alone and serves until the process is stopped. */
fun main() {
    val backend = StubBackend()
    println("Stub backend on ${backend.rootUrl} (API at ${backend.rootUrl}api/)")
    Thread.currentThread().join()
}
