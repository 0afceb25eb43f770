package app.compose.extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.a_2
import androidx.browser.customtabs.b_2

import U0.t0_2

import app.core.AppConfig
import app.main.CustomTabAnimations
import app.util.launchIntent
import f2.e_2

fun Uri.isWebUrl(): Boolean = e_2.c.matcher(toString()).matches()

fun Context.openUrl(uri: Uri?) {
    // A scheme is added first so scheme-less input is checked by the web-URL pattern with one.
    val browserUri = uri?.withDefaultScheme()
    // Null or non-web URIs are dropped without any feedback.
    if (browserUri?.isWebUrl() == true) {
        try {
            b_2.d_2()
                .c(
                    a_2.a_3()
                        .b(t0_2.h(AppConfig.instance().colors().brandColor))
                        .a()
                )
                .g(this, CustomTabAnimations.openEnter, CustomTabAnimations.openExit)
                .d(this, CustomTabAnimations.closeEnter, CustomTabAnimations.closeExit)
                .a()
                .a(this, browserUri)
        } catch (e: ActivityNotFoundException) {
            // With no activity to open the tab, a plain ACTION_VIEW intent is tried instead.
            launchIntent(Intent(Intent.ACTION_VIEW, browserUri))
        }
    }
}

fun Uri.withDefaultScheme(): Uri = if (scheme == null) Uri.parse(this.toString().addDefaultScheme()) else this
