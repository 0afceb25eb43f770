package parsing

import app.json.awaitJsonBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object ResponseParser {
    /**
     * Maps the response's JSON object body with [parse]; null when there is no body, no JSON object
     * in it, or [parse] throws a JSONException.
     */
    suspend fun <T> parse(response: Response, parse: (JSONObject) -> T): T? = try {
        response.awaitJsonBody(parse)
    } catch (e: JSONException) {
        e.printStackTrace()
        null
    }
}
