/*
 * Reads and builds org.json values with uniform null handling. Each typed getter gives null when
 * the key is missing, holds JSON null, or holds a value its org.json accessor rejects. The OrThrow
 * forms then fall back to the given default, and otherwise throw a JSONException that names the
 * field. Booleans go through a lenient reader that also accepts numbers. The JvmName functions at
 * the end expose some getters to Java as static methods.
 */
package app.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Accepts JSON booleans as well as numbers, where any non-zero value is true
private fun JSONObject.getBooleanLenient(name: String): Boolean = try {
    getBoolean(name)
} catch (e: JSONException) {
    // Reached when the value is not a boolean. getInt accepts numbers, so 1 gives true and 0 gives
    // false.
    try {
        getInt(name) != 0
    } catch (e1: JSONException) {
        // This is a JSONException at runtime, so getBooleanOrNull's catch still turns it into
        // null.
        throw buildMissingFieldException(name)
    }
}

/**
 * Declared as Exception but builds a JSONException, and the getters' catch blocks depend on that
 * type.
 */
private fun buildMissingFieldException(name: String): Exception {
    return JSONException("$name must exist, be the right type and cannot be null")
}

fun missingFieldException(name: String): Exception {
    return buildMissingFieldException(name)
}

/**
 * Pairs are put in order, so a repeated key keeps its last value. A null value removes the key
 * instead of storing JSON null.
 */
fun JSONObject.putPairs(vararg values: Pair<String, *>) {
    for (value in values)
        put(value.first, value.second)
}

/**
 * Elements keep argument order, and no arguments give an empty array.
 */
fun jsonArrayOf(vararg values: JSONObject): JSONArray {
    return JSONArray().apply {
        for (value in values)
            put(value)
    }
}

fun jsonObjectOf(vararg values: Pair<String, *>): JSONObject {
    return JSONObject().apply {
        putPairs(*values)
    }
}

fun JSONObject.getStringOrNull(name: String): String? {
    // isNull is true for both a missing key and JSON null. getString coerces other values, such as
    // numbers, to their text.
    return if (!isNull(name)) try { getString(name) } catch (e: JSONException) { null } else null
}

fun JSONObject.getStringOrThrow(name: String, default: String? = null): String {
    // A missing key or JSON null falls back to default. For example, {"a":null} with default "x"
    // returns "x", and with no default it throws.
    val field = (if (!isNull(name)) try { getString(name) } catch (e: JSONException) { null } else null) ?: default
    return field ?: throw missingFieldException(name)
}

fun JSONObject.getJsonObjectOrNull(name: String): JSONObject? {
    return if (!isNull(name)) try { getJSONObject(name) } catch (e: JSONException) { null } else null
}

/**
 * There is no default here, so a missing, null or non-object field throws.
 */
fun JSONObject.getJsonObjectOrThrow(name: String): JSONObject {
    val field =
        if (!isNull(name)) try { getJSONObject(name) } catch (e: JSONException) { null } else null
    return field ?: throw missingFieldException(name)
}

fun JSONObject.getLongOrNull(name: String): Long? {
    return if (!isNull(name)) try { getLong(name) } catch (e: JSONException) { null } else null
}

fun JSONObject.getLongOrThrow(name: String, default: Long? = null): Long {
    val field = (if (!isNull(name)) try { getLong(name) } catch (e: JSONException) { null } else null) ?: default
    return field ?: throw missingFieldException(name)
}

fun JSONObject.getIntOrNull(name: String): Int? {
    return if (!isNull(name)) try { getInt(name) } catch (e: JSONException) { null } else null
}

fun JSONObject.getIntOrThrow(name: String, default: Int? = null): Int {
    // The default also covers a value of the wrong type: {"n":"abc"} with default 5 gives 5,
    // because getInt rejects that text.
    val field = (if (!isNull(name)) try { getInt(name) } catch (e: JSONException) { null } else null) ?: default
    return field ?: throw missingFieldException(name)
}

fun JSONObject.getDoubleOrNull(name: String): Double? {
    return if (!isNull(name)) try { getDouble(name) } catch (e: JSONException) { null } else null
}

fun JSONObject.getDoubleOrThrow(name: String, default: Double? = null): Double {
    val field = (if (!isNull(name)) try { getDouble(name) } catch (e: JSONException) { null } else null) ?: default
    return field ?: throw missingFieldException(name)
}

fun JSONObject.getBooleanOrNull(name: String): Boolean? {
    // The inner catch turns the lenient reader's JSONException into null.
    return if (!isNull(name)) try { getBooleanLenient(name) } catch (e: JSONException) { null } else null
}

fun JSONObject.getBooleanOrThrow(name: String, default: Boolean? = null): Boolean {
    // For example, {"f":2} gives true through the numeric path, while {"f":"yes"} gives the
    // default or throws.
    val field =
        (if (!isNull(name)) try { getBooleanLenient(name) } catch (e: JSONException) { null } else null) ?: default
    return field ?: throw missingFieldException(name)
}

fun JSONObject.getJsonArrayOrNull(name: String): JSONArray? {
    return if (!isNull(name)) try { getJSONArray(name) } catch (e: JSONException) { null } else null
}

fun JSONObject.getJsonArrayOrThrow(name: String): JSONArray {
    val field = if (!isNull(name)) try { getJSONArray(name) } catch (e: JSONException) { null } else null
    return field ?: throw missingFieldException(name)
}

/**
 * This has the same rules as getStringOrThrow, and getOptionalString below is likewise an alias of
 * getStringOrNull.
 */
fun JSONObject.getStringOrDefault(name: String, default: String? = null): String = getStringOrThrow(name, default)
fun JSONObject.getOptionalString(name: String): String? = getStringOrNull(name)
/**
 * These Java-facing wrappers need distinct JvmNames, because each would otherwise compile to the
 * same signature as the extension it wraps. There is no JvmOverloads, so Java callers pass the
 * default explicitly.
 */
@JvmName("getStringOrDefaultOf") fun getStringOrDefault(json: JSONObject, name: String, default: String? = null): String = json.getStringOrThrow(name, default)
@JvmName("getStringOrThrowOf") fun getStringOrThrow(json: JSONObject, name: String, default: String? = null): String = json.getStringOrThrow(name, default)
@JvmName("getStringOrNullOf") fun getStringOrNull(json: JSONObject, name: String): String? = json.getStringOrNull(name)
@JvmName("getLongOrNullOf") fun getLongOrNull(json: JSONObject, name: String): Long? = json.getLongOrNull(name)
@JvmName("getLongOrThrowOf") fun getLongOrThrow(json: JSONObject, name: String, default: Long? = null): Long = json.getLongOrThrow(name, default)
@JvmName("getIntOrThrowOf") fun getIntOrThrow(json: JSONObject, name: String, default: Int? = null): Int = json.getIntOrThrow(name, default)
@JvmName("getDoubleOrNullOf") fun getDoubleOrNull(json: JSONObject, name: String): Double? = json.getDoubleOrNull(name)
@JvmName("getDoubleOrThrowOf") fun getDoubleOrThrow(json: JSONObject, name: String, default: Double? = null): Double = json.getDoubleOrThrow(name, default)
@JvmName("getBooleanOrThrowOf") fun getBooleanOrThrow(json: JSONObject, name: String, default: Boolean? = null): Boolean = json.getBooleanOrThrow(name, default)
@JvmName("getJsonArrayOrNullOf") fun getJsonArrayOrNull(json: JSONObject, name: String): JSONArray? = json.getJsonArrayOrNull(name)
