@file:JvmName("JsonBodies")

package app.json

import app.compose.extensions.awaitJsonObject
import okhttp3.Response as ApiCall
import app.parsing.JsonParser
import org.json.JSONException
import org.json.JSONObject

/** Reads the body as a JSON object and maps it with [block]; throws if there is no body or no JSON in it. */
suspend fun <T> ApiCall.awaitJsonBody(block: (JSONObject) -> T): T {
    // A missing body and a body without a JSON object both throw the same JSONException, so
    // callers cannot tell them apart.
    val body = body ?: throw JSONException("Body is empty")
    val json = body.awaitJsonObject() ?: throw JSONException("Body is empty")
    return block(json)
}

suspend fun <T> ApiCall.awaitParsedJson(parser: JsonParser<T>): T {
    return awaitJsonBody(parser::fromJSON)
}
