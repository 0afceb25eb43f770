package app.compose.extensions

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ─── Suspending extensions for OkHttp Call ───────────────────────────────────

/**
 * Suspends until the [Call] completes, returning the [Response] on success.
 *
 * Cancellation of the coroutine also cancels the in-flight OkHttp [Call].
 */
public suspend fun Call.awaitResponse(): Response =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        // The callback runs on an OkHttp thread and resumes the coroutine from there. Cancelling
        // the coroutine calls cancel(), which stops the in-flight call.
        enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A continuation that was already cancelled ignores this resume, so the
                    // cancellation stays the result.
                    cont.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    // The caller now owns the Response and must close it to release the
                    // connection.
                    cont.resume(response) { response.close() }
                }
            }
        )
    }

// ─── Suspending extensions for OkHttp Response body ──────────────────────────

/** Reads the body on [Dispatchers.IO] and parses it as a [JSONArray]. */
public suspend fun ResponseBody.awaitJsonArray(): JSONArray = JSONArray(runInScope())

/** Reads the body on [Dispatchers.IO] and parses it as a [JSONObject]. */
public suspend fun ResponseBody.awaitJsonObject(): JSONObject = JSONObject(runInScope())

/**
 * Like [awaitJsonObject] but returns null instead of throwing when:
 * - reading the body fails with an [IllegalStateException], or
 * - the body is not valid JSON.
 */
public suspend fun ResponseBody.awaitJsonObjectOrNull(): JSONObject? = try {
    // Only the two exception types below become null. Any other failure while reading the body
    // still propagates.
    JSONObject(runInScope())
} catch (e: IllegalStateException) {
    null
} catch (e: JSONException) {
    null
}

/**
 * Reads the raw body string on [Dispatchers.IO].
 */
public suspend fun ResponseBody.runInScope(): String =
    withContext(Dispatchers.IO) { string() }

// ─── JSON serialisation helpers ──────────────────────────────────────────────

/** Serialises this [JSONArray] to an OkHttp [RequestBody] with JSON media type. */
public fun JSONArray.toRequestBody(): RequestBody =
    toString().toRequestBody("application/json".toMediaType())

/** Serialises this [JSONObject] to an OkHttp [RequestBody] with JSON media type. */
public fun JSONObject.toRequestBody(): RequestBody =
    toString().toRequestBody("application/json".toMediaType())
