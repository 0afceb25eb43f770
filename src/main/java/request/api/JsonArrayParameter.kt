/*
 * Sends JSON objects as one array-text field; a null list adds nothing.
 */
package request.api

import app.util.jsonArrayOf
import org.json.JSONObject

class JsonArrayParameter(key: String, list: List<JSONObject>?) : StringParameter(
    key = key,
    value = list?.let { jsonArrayOf(*list.toTypedArray()) }?.toString()
)
