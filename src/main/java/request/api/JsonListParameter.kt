/*
 * Sends any list as one JSON array text field; null skips it.
 */
package request.api

import app.compose.extensions.toJsonArray

class JsonListParameter(key: String, list: List<Any?>?) : StringParameter(
    key = key,
    value = list?.toJsonArray()?.toString()
)
