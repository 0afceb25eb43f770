package app.json

import org.json.JSONObject

/** Builds a [T] from the JSON object the API sends; companions of the models implement it. */
interface JsonParser<T> {
    fun parse(jsonObject: JSONObject): T

    fun fromJSON(jsonObject: JSONObject): T = parse(jsonObject)
}
