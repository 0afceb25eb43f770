/*
 * Opens web addresses in a Custom Tab tinted with the app's primary colour and using the app's
 * enter and exit animations. A scheme is added to scheme-less URIs first, and only strings
 * matching the web-URL pattern are opened. When no activity can show the tab, a plain ACTION_VIEW
 * intent is used instead.
 */
package app.compose.extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.graphics.toArgb
import androidx.core.util.PatternsCompat

import app.core.AppConfig
import app.main.CustomTabAnimations
import app.util.IntentUtils

/**
 * matches() requires the whole string to fit the pattern, not just a part of it.
 */
fun Uri.isWebUrl(): Boolean = PatternsCompat.WEB_URL.matcher(toString()).matches()

fun Context.openUrl(uri: Uri?) {
    val browserUri = uri?.withDefaultScheme()
    // A null URI, or one that is not a web URL, leads to no action at all.
    if (browserUri?.isWebUrl() == true) {
        try {
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(AppConfig.appTheme.colors.primary.toArgb())
                        .build()
                )
                .setStartAnimations(this, CustomTabAnimations.openEnter, CustomTabAnimations.openExit)
                .setExitAnimations(this, CustomTabAnimations.closeEnter, CustomTabAnimations.closeExit)
                .build()
                .launchUrl(this, browserUri)
        } catch (e: ActivityNotFoundException) {
            IntentUtils.startIntent(this, Intent(Intent.ACTION_VIEW, browserUri))
        }
    }
}

/**
 * Only URIs with no scheme are rebuilt through ensureHttpScheme; all others are returned
 * unchanged.
 */
fun Uri.withDefaultScheme(): Uri = if (scheme == null) Uri.parse(this.toString().ensureHttpScheme()) else this
