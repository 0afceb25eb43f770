/*
 * Builds the service's URLs from one host. Each constructor default derives from the parameter
 * before it, so passing only apiHost moves every URL, and a value passed for an earlier parameter
 * flows into the later defaults. The path helpers append a path and query parameters to a base
 * URL, and the overload without a base chooses it from the app part and user role at call time.
 */
package app.core

import android.net.Uri

abstract class ApiConfig(
    val apiHost: String,
    private val apiRootUrl: String = "https://$apiHost/",
    val apiBaseUrl: String = "${apiRootUrl}api/",
    val apiGeneralBaseUrl: String = "${apiBaseUrl}general/",
    private val apiAlumniBaseUrl: String = "${apiBaseUrl}alumni/",
    private val apiLustrumBaseUrl: String = "${apiBaseUrl}lustrum/",
    private val apiBelraRexBaseUrl: String = "${apiBaseUrl}belrarex/",
    private val websiteBaseUrl: String = apiRootUrl,
    val forgotPasswordUrl: String = apiRootUrl + "Security/lostpassword",
    val belraRexForgotPasswordUrl: String = apiRootUrl + "belrarex/lostpassword",

    // SHA-256 certificate pin for the API host
    val certificatePin: String? = "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M="
) {
    fun apiGeneralUrlWithPath(path: String, params: List<Pair<String, String>>? = null): String {
        return apiUrlWithPath(apiGeneralBaseUrl, path, params)
    }

    fun apiUrlWithPath(baseUrl: String, path: String, params: List<Pair<String, String>>? = null): String {
        val builder = Uri.parse(baseUrl).buildUpon()
        builder.appendEncodedPath(path)

        if (params != null) {
            for ((param, value) in params) {
                builder.appendQueryParameter(param, value)
            }
        }

        return builder.build().toString()
    }

    fun apiUrlWithPath(path: String, params: List<Pair<String, String>>? = null): String {
        return apiUrlWithPath(currentApiBaseUrl, path, params)
    }

    val currentApiBaseUrl: String
        get() = when (AppPart.currentPart) {
            AppPart.LUSTRUM -> apiLustrumBaseUrl
            AppPart.BELRAREX -> apiBelraRexBaseUrl
            AppPart.MAIN -> when (UserRole.getCurrentRole()) {
                UserRole.Alumnus -> apiAlumniBaseUrl
                else -> apiBaseUrl
            }
        }
}
