/*
 * Produces functions that copy an OkHttp request and add one header each: an app-user id from the
 * default preferences, or a bearer token when the session holds one.
 */
package app.network

import android.content.Context
import app.compose.extensions.getOrCreateAppGuid
import app.session.UserSession
import app.util.defaultPreferences
import okhttp3.Request

object HeaderInterceptors {

    fun appUserHeaderInterceptor(context: Context) : (Request) -> Request = { addAppUserHeader(context, it) }

    private fun addAppUserHeader(context: Context, request: Request): Request {
        // Get the default shared preferences and fetch the app user id
        val prefs = context.defaultPreferences
        // header() replaces any existing App-User value rather than adding a second one.
        return request.newBuilder()
            .header("App-User", prefs.getOrCreateAppGuid())
            .build()
    }

    fun authInterceptor(context: Context) : (Request) -> Request = { addAuthorizationHeader(it) }

    private fun addAuthorizationHeader(request: Request): Request {
        // get application-wide access token
        val builder = request.newBuilder()
        // With no token the copy goes out without an Authorization header.
        UserSession.accessToken?.let { token ->
            builder.header("Authorization", "Bearer " + token)
        }

        return builder.build()
    }
}
