/*
 * Registers this device's Firebase push token with the backend as soon as an instance is built.
 * The init block runs on the inherited scope with the IO dispatcher and suspends until the
 * Firebase token task completes through PushTokenListener. It then stores the result in pushToken
 * and calls the inherited execute(); buildRequest reads that stored token. A handled response
 * marks the app user as registered in default preferences, which moves later registrations from
 * the create path to the update path. The onSuccess and onFailure callbacks are invoked on the
 * main dispatcher.
 */
package app.push

import okhttp3.Request
import okhttp3.Response
import android.os.Build
import app.compose.extensions.getAppUserRegistered
import app.compose.extensions.getOrCreateAppGuid
import app.compose.extensions.setAppUserRegistered
import app.compose.extensions.toRequestBody
import app.core.ApiConfig
import app.core.AppConfig
import app.session.UserSession
import app.util.defaultPreferences
import app.util.jsonObjectOf
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException

class PushTokenRegistration(
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) :
    NetworkRequest() {

    private var pushToken: String? = null

    init {
        job = scope.launch(Dispatchers.IO) {
            try {
                // A failed token task resumes with null instead of throwing, so the request is
                // still sent, with a null pushToken.
                pushToken = suspendCancellableCoroutine { continuation ->
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(
                        PushTokenListener(continuation)
                    )
                }
                execute()
            } catch (ce: CancellationException) {
                ce.printStackTrace()
                handleCancellation(ce)
            } catch (e: Exception) {
                e.printStackTrace()
                handleException(e)
            }
        }
    }

    override fun buildRequest(): Request {
        val json = jsonObjectOf(
            "appGuid" to context.defaultPreferences.getOrCreateAppGuid(),
            "firmware" to Build.VERSION.SDK_INT.toString(),
            "phoneType" to "Android",
            "pushToken" to pushToken,
            "appState" to if (UserSession.isLoggedIn()) "active" else "inactive"
        )

        // For example, on first run the flag is false and the body goes to appusercreate; once
        // handleResponse sets it to true, later instances post to appuserupdate.
        val path = if (context.defaultPreferences.getAppUserRegistered()) {
            "appuserupdate"
        } else {
            "appusercreate"
        }

        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath(path))
            .post(json.toRequestBody())
            .build()
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: Response) {
        try {
            context.defaultPreferences.setAppUserRegistered(true)
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(result: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    class PushTokenListener(private val continuation: CancellableContinuation<String?>) :
        OnCompleteListener<String> {
        override fun onComplete(task: Task<String>) {
            if (task.isSuccessful) {
                continuation.resume(task.result)
            } else {
                continuation.resume(null)
            }
        }
    }
}
