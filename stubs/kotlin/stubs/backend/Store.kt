// Stands in for the API server's data layer: generic resources (list, detail, create, update, delete) over the seed data.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject

/**
 * The seed's `resources` map path keys to a list of items (`news`, `alumni/news`, `news/4/comments`) or to one
 * object (`appconfig`). For a call to path P (a part's own key `alumni/P` wins over `P`):
 * - P is a list: GET lists it (`page[size]`, `page[number]`, `q`, `filter`, `filter[field]`, `filter[field][LIKE]`)
 *   as `{"items": [...], "count": <all hits>}` (`"bare": true` in the seed's `options`: a plain array);
 *   POST adds the body as a new item with the next id and returns it (201).
 * - P is an object: GET returns it; POST/PUT/PATCH merge the body into it.
 * - P is `<list>/<id>`: GET returns the item; POST/PUT/PATCH merge the body into it; DELETE removes it.
 *   The id `me` is the item the logged-in user posted; `users/me` is the logged-in user.
 * - P is `<list>/<id>/<name>` of an existing item: an empty list, kept from then on.
 * Keys starting with `_` (`_password`, `_owner`) are private: never sent, never taken from a body.
 * `options.<key>`: `bare`, `newestFirst` (POST adds at the front), `filterBy` (the field `filter=a,b` looks at,
 * default: any field), `search` (the fields `q` looks at, default: all texts).
 */
class Store(seed: JSONObject) {
    val data = LinkedHashMap<String, Any>()
    private val options = seed.optJSONObject("options") ?: JSONObject()

    init {
        val resources = seed.optJSONObject("resources") ?: JSONObject()
        for (key in resources.keys()) data[key] = when (val v = resources.get(key)) {
            is JSONArray -> mutableListOf<JSONObject>().also { list ->
                for (i in 0 until v.length()) list += v.getJSONObject(i).also { if (!it.has("id")) it.put("id", nextId(list)) }
            }
            else -> v
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun collection(key: String): MutableList<JSONObject>? = data[key] as? MutableList<JSONObject>

    fun find(key: String, id: String): JSONObject? = collection(key)?.firstOrNull { it.opt("id")?.toString() == id }

    fun nextId(list: List<JSONObject>): Long = (list.maxOfOrNull { it.optLong("id") } ?: 0) + 1

    /** Copies the body's public fields (not `id`) into [target]. */
    fun merge(target: JSONObject, body: JSONObject): JSONObject {
        for (k in body.keys()) if (k != "id" && !k.startsWith("_")) target.put(k, body.get(k))
        return target
    }

    /** A copy without the private (`_`) keys. */
    fun hide(o: JSONObject): JSONObject = hideAny(o) as JSONObject

    private fun hideAny(v: Any?): Any? = when (v) {
        is JSONObject -> JSONObject().also { c -> for (k in v.keys()) if (!k.startsWith("_")) c.put(k, hideAny(v.get(k))) }
        is JSONArray -> JSONArray().also { c -> for (i in 0 until v.length()) c.put(hideAny(v.get(i))) }
        else -> v
    }

    private fun resolve(part: String?, path: String) = listOfNotNull(part?.let { "$it/$path" }, path).firstOrNull { it in data }

    fun handle(c: Call): Reply {
        val path = c.userId?.let { c.path.replace(Regex("^users/me(?=/|$)"), "users/$it") } ?: c.path
        resolve(c.part, path)?.let { key ->
            val v = data.getValue(key)
            if (v is JSONObject) return if (c.method == "GET") ok(hide(v)) else if (c.method == "DELETE") fail(405, "Cannot delete $path") else ok(hide(merge(v, c.body)))
            return when (c.method) {
                "GET" -> list(key, collection(key)!!, c.query)
                "POST" -> ok(hide(create(key, c)), 201)
                else -> fail(405, "${c.method} not allowed on $path")
            }
        }
        val parent = path.substringBeforeLast('/', "")
        val id = path.substringAfterLast('/')
        val list = resolve(c.part, parent)?.let(::collection)
        if (list != null) {
            val item = list.firstOrNull { if (id == "me") c.userId != null && it.opt("_owner")?.toString() == c.userId else it.opt("id")?.toString() == id }
                ?: return fail(404, "Not found: $path")
            return when (c.method) {
                "GET" -> ok(hide(item))
                "DELETE" -> { list.remove(item); ok() }
                else -> ok(hide(merge(item, c.body)))
            }
        }
        val grand = resolve(c.part, parent.substringBeforeLast('/', ""))?.let(::collection)
        if (grand != null && grand.any { it.opt("id")?.toString() == parent.substringAfterLast('/') }) {
            data[path] = mutableListOf<JSONObject>()
            return handle(c)
        }
        return fail(404, "Not found: $path")
    }

    private fun create(key: String, c: Call): JSONObject {
        val list = collection(key)!!
        val item = merge(JSONObject().put("id", nextId(list)), c.body)
        c.userId?.let { item.put("_owner", it) }
        if (option(key).optBoolean("newestFirst")) list.add(0, item) else list.add(item)
        return item
    }

    private fun option(key: String) = options.optJSONObject(key) ?: options.optJSONObject(key.substringAfter('/')) ?: JSONObject()

    private fun list(key: String, items: List<JSONObject>, query: Map<String, String>): Reply {
        val opt = option(key)
        val hits = items.filter { matches(it, query, opt) }
        val size = query["page[size]"]?.toIntOrNull() ?: 0
        val number = (query["page[number]"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val page = JSONArray((if (size > 0) hits.drop((number - 1) * size).take(size) else hits).map(::hide))
        return ok(if (opt.optBoolean("bare")) page else JSONObject().put("items", page).put("count", hits.size))
    }

    private fun matches(o: JSONObject, query: Map<String, String>, opt: JSONObject) = query.all { (k, v) ->
        when {
            v.isEmpty() -> true
            k == "q" -> (opt.optJSONArray("search")?.let { f -> (0 until f.length()).joinToString(" ") { text(at(o, f.getString(it))) } } ?: text(o))
                .contains(v.trim(), ignoreCase = true)
            k == "filter" -> v.split(',').any { it in (if (opt.has("filterBy")) ids(at(o, opt.getString("filterBy")))
                else o.keys().asSequence().filter { f -> f != "id" && !f.startsWith("_") }.flatMap { f -> ids(o.get(f)) }.toSet()) }
            k.startsWith("filter[") -> {
                val f = k.removePrefix("filter[").removeSuffix("]").split("][")
                if (f.getOrNull(1).equals("LIKE", ignoreCase = true)) text(at(o, f[0])).contains(v.trim('%', ' '), ignoreCase = true)
                else v.split(',').any { it in ids(at(o, f[0])) }
            }
            else -> true
        }
    }

    /** The value at a dotted path (`category.id`). */
    private fun at(o: JSONObject, path: String): Any? = path.split('.').fold(o as Any?) { v, k -> (v as? JSONObject)?.opt(k) }

    /** The ids a value stands for: a scalar itself, an object its `id`, an array those of its elements. */
    private fun ids(v: Any?): Set<String> = when (v) {
        null, JSONObject.NULL -> emptySet()
        is JSONArray -> (0 until v.length()).flatMap { ids(v.get(it)) }.toSet()
        is JSONObject -> setOfNotNull(v.opt("id")?.toString())
        else -> setOf(v.toString())
    }

    /** All public texts of a value, for `q` and `[LIKE]`. */
    private fun text(v: Any?): String = when (v) {
        is JSONObject -> v.keys().asSequence().filterNot { it.startsWith("_") }.joinToString(" ") { text(v.get(it)) }
        is JSONArray -> (0 until v.length()).joinToString(" ") { text(v.get(it)) }
        is String -> v
        else -> ""
    }
}
