/*
 * Turns any 401 response into a logged-out notification and aborts the call.
 */
package app.network

import android.content.Context
import okhttp3.Response
import java.util.concurrent.CancellationException

object UnauthorizedInterceptor {
    fun interceptor(context: Context) : (Response) -> Response = { checkUnauthorized(it) }

    private fun checkUnauthorized(response: Response): Response {
        // Notifies the ApiClient listener and throws instead of returning; requires ApiClient.init
        // to have run.
        if (response.code == 401) {
            val instance = ApiClient.client

            instance.notifyListener()
            throw CancellationException("Cancel request, because we're logging out")
        }

        return response
    }
}
