/*
 * Turns org.json arrays and objects into Kotlin values through lambdas or a JsonParser. The array
 * mappers visit each index in order; a JSONException prints its trace and either skips that
 * element or, with throwOnError, is rethrown, and throwIfEmpty then rejects an empty result. The
 * OrNull variants return null when conversion throws JSONException.
 */
package app.compose.extensions

import app.json.JsonParser
import app.util.getStringOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Converts a basic list to a [JSONArray]. */
fun List<*>.toJsonArray(): JSONArray = JSONArray().also { arr ->
    forEach(arr::put)
}

fun <T> JSONArray.mapJsonArray(throwOnError: Boolean = false, throwIfEmpty: Boolean = false, convert: (JSONArray, index: Int) -> T): List<T> {
    val res = ArrayList<T>()
    val size = length()
    for (i in 0 until size) {
        try {
            res += convert(this, i)
        } catch (e: JSONException) {
            e.printStackTrace()
            if (throwOnError)
                throw e
        }
    }
    // Checked after the loop, so a list where every element failed with throwOnError false also
    // ends up here.
    if (throwIfEmpty && res.isEmpty())
        throw JSONException("Empty list cannot happen while parsing json array")

    return res
}

fun <T> JSONObject.convertObject(convert: (JSONObject) -> T) = convert(this)

fun <T> JSONObject.parseObject(parsable: JsonParser<T>) =
    convertObject { parsable.parse(it) }

/**
 * Map all [JSONObject]s of a [JSONArray] to a [List].
 */
fun <T> JSONArray.parseJsonArray(parsable: JsonParser<T>, throwOnError: Boolean = false, throwIfEmpty: Boolean = false) =
    mapJsonObjects(throwOnError, throwIfEmpty) { parsable.parse(it) }

/**
 * Map all [JSONObject]s of a [JSONArray] to a [List].
 */
fun <T> JSONArray.mapJsonObjects(throwOnError: Boolean = false, throwIfEmpty: Boolean = false, convert: (JSONObject) -> T): List<T> {
    val res = ArrayList<T>()
    val size = length()
    for (i in 0 until size)
        // Indexes that are not JSON objects give null from optJSONObject and are skipped silently,
        // even with throwOnError set.
        optJSONObject(i)?.let {
            try {
                res += convert(it)
            } catch (e: JSONException) {
                e.printStackTrace()
                if (throwOnError)
                    throw e
            }
        }
    if (throwIfEmpty && res.isEmpty())
        throw JSONException("Empty list cannot happen while parsing json array")

    return res
}

fun <T> JSONObject.convertObjectOrNull(convert: (JSONObject) -> T) = try {
    this.convertObject(convert)
} catch (e: JSONException) {
    null
}

fun <T> JSONObject.parseObjectOrNull(parsable: JsonParser<T>) = try {
    this.parseObject(parsable)
} catch (e: JSONException) {
    null
}

/**
 * Maps an empty string to null as well, so callers only see non-empty text or null.
 */
fun JSONObject.getNonEmptyString(name: String) = getStringOrNull(name)?.let { if (it.isNotEmpty()) it else null }

/** Cast all values of a [JSONArray] to a [ArrayList]. */
fun JSONArray.getStringList(throwOnError: Boolean = false): ArrayList<String> {
    val res = ArrayList<String>()
    val size = length()
    for (i in 0 until size)
        try {
            // Elements whose getString throws are dropped silently unless throwOnError is set; no
            // trace is printed here, unlike the mappers above.
            res += getString(i)
        } catch (e: JSONException) {
            if (throwOnError)
                throw e
        }

    return res
}
