// Does the user's and the device's part for the start driver and the tests: reads what the screen
// shows, taps, types, goes back, delivers links, pushes, picked images and QR frames. Nothing of the app's.
package stubs.driver

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.network.ApiClient
import com.google.firebase.messaging.RemoteMessage
import nl.fentevex.base.FentevexMainActivity
import nl.fentevex.base.notifications.ZMFirebaseMessagingService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.host.QrCameraFrames
import stubs.host.ShadowImageAnalysis
import java.io.File
import java.time.Duration

private const val FIELD = "\u0000"

class ScreenKit(private val rule: ComposeTestRule, private val activity: () -> FentevexMainActivity) {
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Lets the app run until no request is under way and the screen has not changed for two seconds
     * of the app's (virtual) time, which covers the splash's waits.
     */
    fun settle(maxMillis: Long = 20_000) {
        val end = System.currentTimeMillis() + maxMillis
        var last = ""
        var stable = 0
        while (System.currentTimeMillis() < end && stable < 10) {
            ShadowLooper.idleMainLooper()
            shadowOf(activity().mainLooper).idleFor(Duration.ofMillis(200))
            rule.mainClock.advanceTimeBy(200)
            val busy = runCatching { ApiClient.client.httpClient.dispatcher.runningCallsCount() }.getOrDefault(0) > 0
            Thread.sleep(if (busy) 50 else 10)
            val now = runCatching { screen() }.getOrDefault(last)
            stable = if (!busy && now == last) stable + 1 else 0
            last = now
        }
    }

    /** The visible texts in reading order, editable fields as `label: [value]`, dialogs included. */
    fun screen(): String {
        val lines = mutableListOf<Pair<Rect, String>>()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { root -> collect(root, lines) }
        val decor = activity().window.decorView
        val window = Rect(0f, 0f, decor.width.toFloat(), decor.height.toFloat())
        val out = mutableListOf<String>()
        // what lies outside the window (the rest of a list) is not shown
        for ((_, line) in lines.filter { it.first.overlaps(window) || decor.width == 0 }.sortedWith(compareBy({ it.first.top.toInt() / 8 }, { it.first.left }))) {
            // a field without a label of its own takes the text just above it
            out += if (line.startsWith(FIELD) && out.isNotEmpty()) out.removeAt(out.size - 1) + line.removePrefix(FIELD) else line
        }
        out += viewTexts(activity().window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { out += listOf("[dialog]") + viewTexts(it) }
        return out.joinToString("\n")
    }

    private fun collect(node: SemanticsNode, out: MutableList<Pair<Rect, String>>) {
        val c = node.config
        val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        when {
            edit != null -> out += node.boundsInWindow to ((text ?: c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString())
                ?.let { "$it: [$edit]" } ?: "$FIELD: [$edit]")
            !text.isNullOrBlank() -> out += node.boundsInWindow to (text + if (SemanticsProperties.Disabled in c) " (disabled)" else "")
            else -> c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let { out += node.boundsInWindow to "($it)" }
        }
        if (edit == null) node.children.forEach { collect(it, out) }
    }

    private fun viewTexts(v: View): List<String> = when {
        v.visibility != View.VISIBLE || v is ComposeView -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun matcher(text: String) = hasText(text, substring = true, ignoreCase = true) or
        hasContentDescription(text, substring = true, ignoreCase = true)

    /** Taps the [n]th node (from 1) that shows or is described by [text], or a dialog button with it. */
    fun tap(text: String, n: Int = 1) {
        val nodes = rule.onAllNodes(matcher(text))
        val count = nodes.fetchSemanticsNodes(atLeastOneRootRequired = false).size
        if (count >= n) {
            // as a screen reader taps: the item's own click action, else a touch at its centre
            val node = nodes[n - 1]
            if (node.fetchSemanticsNode().config.contains(SemanticsActions.OnClick)) node.performSemanticsAction(SemanticsActions.OnClick)
            else node.performClick()
        } else {
            val dialogView = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            val view = (dialogView?.let { findView(it, text) } ?: findView(activity().window.decorView, text))
                ?: error("nothing shows \"$text\"")
            view.performClick()
        }
        settle()
    }

    /**
     * Taps the [n]th clickable node (from 1; row by row, then left to right) that reaches below the top of the topmost
     * node showing [text]: an icon, a stepper button or an empty picker field that has no text of its own.
     */
    fun tapBelow(text: String, n: Int = 1) {
        val top = rule.onAllNodes(matcher(text)).fetchSemanticsNodes(atLeastOneRootRequired = false).map { it.boundsInWindow }
            .filter { it.height > 0 }.minOfOrNull { it.top } ?: error("nothing shows \"$text\"")
        val nodes = rule.onAllNodes(hasClickAction())
        val index = nodes.fetchSemanticsNodes().withIndex().filter { it.value.boundsInWindow.bottom > top }
            .sortedWith(compareBy({ it.value.boundsInWindow.top.toInt() / 8 }, { it.value.boundsInWindow.left }))
            .getOrNull(n - 1)?.index ?: error("no clickable node below \"$text\"")
        nodes[index].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Like [tap], but counts only the nodes inside the window: a hidden tab's screen keeps its nodes, at size zero. */
    fun tapShown(text: String, n: Int = 1) {
        val nodes = rule.onAllNodes(matcher(text))
        val shown = nodes.fetchSemanticsNodes(atLeastOneRootRequired = false).withIndex().filter { it.value.boundsInWindow.width > 0 }
        val node = shown.getOrNull(n - 1) ?: error("nothing shown shows \"$text\"")
        if (SemanticsActions.OnClick in node.value.config) nodes[node.index].performSemanticsAction(SemanticsActions.OnClick) else nodes[node.index].performClick()
        settle()
    }

    /** Like [tapIcon], but counts only the icon buttons inside the window; a negative [n] counts from the last (-1: a floating button). */
    fun tapShownIcon(n: Int = 1) {
        val icons = rule.onAllNodes(SemanticsMatcher("icon") { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.EditableText !in it.config })
        val order = icons.fetchSemanticsNodes(atLeastOneRootRequired = false).withIndex().filter { it.value.boundsInWindow.width > 0 }
            .sortedWith(compareBy({ it.value.boundsInWindow.top.toInt() / 8 }, { it.value.boundsInWindow.left })).map { it.index }
        icons[order.getOrNull(if (n < 0) order.size + n else n - 1) ?: error("no icon button $n")].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Taps the last node that shows [text]: a dialog's confirm button, below a title and message that may name it too. */
    fun tapLast(text: String) = tap(text, rule.onAllNodes(matcher(text)).fetchSemanticsNodes(atLeastOneRootRequired = false).size)

    /** Taps the [n]th (from 1, in reading order) icon button: a tappable node that shows no text and has no description. */
    fun tapIcon(n: Int = 1) {
        val icons = rule.onAllNodes(SemanticsMatcher("icon") { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.EditableText !in it.config })
        val order = icons.fetchSemanticsNodes(atLeastOneRootRequired = false).withIndex()
            .sortedWith(compareBy({ it.value.boundsInWindow.top.toInt() / 8 }, { it.value.boundsInWindow.left })).map { it.index }
        icons[order.getOrNull(n - 1) ?: error("no icon button $n")].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    private fun findView(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text?.toString()?.contains(text, ignoreCase = true) == true -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findView(v.getChildAt(it), text) }
        else -> null
    }

    /** Types [value] into the field whose label or hint shows [label], or the first field below that text. */
    fun type(label: String, value: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        val own = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true, ignoreCase = true))
        if (own.fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()) {
            own[0].performTextReplacement(value)
        } else {
            val top = rule.onAllNodes(hasText(label, substring = true, ignoreCase = true)).fetchSemanticsNodes(atLeastOneRootRequired = false)
                .firstOrNull()?.boundsInWindow?.top ?: error("nothing shows \"$label\"")
            val index = fields.fetchSemanticsNodes().withIndex().filter { it.value.boundsInWindow.top >= top }
                .minByOrNull { it.value.boundsInWindow.top }?.index ?: error("no field below \"$label\"")
            fields[index].performTextReplacement(value)
        }
        settle()
    }

    fun back() {
        activity().runOnUiThread { activity().onBackPressed() }
        settle()
    }

    /** Scrolls the lists until [text] shows. */
    fun scroll(text: String) {
        val lists = rule.onAllNodes(hasScrollAction())
        val n = lists.fetchSemanticsNodes(atLeastOneRootRequired = false).size
        for (i in 0 until n) if (runCatching { lists[i].performScrollToNode(matcher(text)) }.isSuccess) break
        settle()
    }

    /** Delivers a link (say, the payment page's return link) to the activity as a new intent. */
    fun link(uri: String) = newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))

    private fun newIntent(intent: Intent) {
        val method = FentevexMainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        activity().runOnUiThread { method.invoke(activity(), intent) }
        settle()
    }

    /** A push message through the app's messaging service; a notification it posts is then tapped. */
    fun push(data: Map<String, String>): String? {
        val manager = app.getSystemService(NotificationManager::class.java)
        val before = shadowOf(manager).allNotifications.size
        val service = Robolectric.setupService(ZMFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(data).build())
        settle()
        val posted = shadowOf(manager).allNotifications.drop(before).lastOrNull() ?: return null
        val shown = "${posted.extras.getCharSequence("android.title")}: ${posted.extras.getCharSequence("android.text")}"
        shadowOf(posted.contentIntent).savedIntent?.let { newIntent(it) }
        return shown
    }

    /** Answers the image picker's pending request (camera or gallery) with [file]. */
    fun pick(file: File) {
        val shadow = shadowOf(activity() as Activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }.lastOrNull() ?: error("no picker is open")
        val output = request.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)
        val data = if (output != null) {
            app.contentResolver.openOutputStream(output)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            Intent()
        } else Intent().setData(Uri.fromFile(file))
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        settle()
    }

    /** The camera stand-in hands the app's QR analyzer a frame showing [text] as a QR code. */
    fun scan(text: String) {
        QrCameraFrames.scan(ShadowImageAnalysis.analyzer ?: error("no QR scanner is open"), text)
        settle()
    }

    /** The outside intents the app started (browser, share, dialer, mail, payment page), oldest first. */
    fun intents(): List<Intent> {
        val shadow = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        return generateSequence { shadow.nextStartedActivity }.toList()
    }
}
