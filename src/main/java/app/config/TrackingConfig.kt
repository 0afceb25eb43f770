package app.config

import android.os.Build

/** How the tracker names the app: a user agent of the app's id, build and Android version. */
class TrackingConfig(private val applicationId: String, private val buildVersion: Int) {
    fun userAgent(): String? = "$applicationId/$buildVersion (Android ${Build.VERSION.RELEASE})"

    fun userAgentHeader(): String = "User-Agent"
}
