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
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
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
private const val ICON = "\u0001"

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

    /** The visible texts in reading order, editable fields as `label: [value]`, icon buttons as `[icon N]`, dialogs included. */
    fun screen(): String {
        var icons = 0
        val out = mutableListOf<String>()
        for (line in lines()) {
            // a field without a label of its own takes the text just above it
            out += if (line.startsWith(FIELD) && out.isNotEmpty() && !out.last().startsWith("[icon")) out.removeAt(out.size - 1) + line.removePrefix(FIELD)
            else if (line.startsWith(ICON)) "[icon ${++icons}]" + line.removePrefix(ICON).dropWhile { it.isDigit() } else line
        }
        out += viewTexts(activity().window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { out += listOf("[dialog]") + viewTexts(it) }
        return out.joinToString("\n")
    }

    /** The shown nodes' lines in reading order, a dialog's or menu's first; an icon button as [ICON] and its node's id. */
    private fun lines(): List<String> {
        val lines = mutableListOf<Triple<Boolean, Rect, String>>()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { root -> collect(root, lines, inFront(root)) }
        return lines.filter { shown(it.second) }.sortedWith(compareBy<Triple<Boolean, Rect, String>> { !it.first }.thenBy(reading) { it.second }).map { it.third }
    }

    /** Row by row (centres within 8 pixels), then left to right. */
    private val reading = compareBy<Rect>({ it.center.y.toInt() / 8 }, { it.left })

    /** Inside the window: what lies outside (the rest of a list, another pager page) or a hidden tab's screen (size zero) is not shown. */
    private fun shown(r: Rect): Boolean {
        val decor = activity().window.decorView
        return decor.width == 0 || r.width > 0 && r.height > 0 && r.overlaps(Rect(0f, 0f, decor.width.toFloat(), decor.height.toFloat()))
    }

    private fun collect(node: SemanticsNode, out: MutableList<Triple<Boolean, Rect, String>>, front: Boolean) {
        val c = node.config
        val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val disabled = if (SemanticsProperties.Disabled in c) " (disabled)" else ""
        val description = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()
        when {
            edit != null -> out += Triple(front, node.boundsInWindow, (text ?: description)?.let { "$it: [$edit]" } ?: "$FIELD: [$edit]")
            !text.isNullOrBlank() -> out += Triple(front, node.boundsInWindow, text + disabled)
            description != null -> out += Triple(front, node.boundsInWindow, "($description)")
            SemanticsActions.OnClick in c -> out += Triple(front, node.boundsInWindow, "$ICON${node.id}$disabled")
        }
        if (edit == null) node.children.forEach { collect(it, out, front) }
    }

    private fun viewTexts(v: View): List<String> = when {
        v.visibility != View.VISIBLE || v is ComposeView -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun matcher(text: String) = hasText(text, substring = true, ignoreCase = true) or
        hasContentDescription(text, substring = true, ignoreCase = true)

    /** The shown nodes that show or are described by [text] in reading order, a dialog's or menu's first, with their index in [nodes]. */
    private fun shownMatches(text: String, nodes: SemanticsNodeInteractionCollection = rule.onAllNodes(matcher(text))) =
        nodes.fetchSemanticsNodes(atLeastOneRootRequired = false).withIndex().filter { shown(it.value.boundsInWindow) }
            .sortedWith(compareBy<IndexedValue<SemanticsNode>> { !inFront(it.value) }.thenBy(reading) { it.value.boundsInWindow })

    /** Whether [node] is drawn in a window of its own (a dialog, a sheet, a menu), in front of the activity's. */
    private fun inFront(node: SemanticsNode) = generateSequence(node) { it.parent }.last().id !in roots(activity().window.decorView)

    private fun roots(v: View): List<Int> = (if (v is ViewRootForTest) listOf(v.semanticsOwner.rootSemanticsNode.id) else emptyList()) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList()

    /**
     * Taps the [n]th shown node (from 1) that shows or is described by [text], or a dialog button with it, as a finger
     * would: words inside a longer text (a link in a sentence) take a touch where they stand; a disabled control ignores it.
     */
    fun tap(text: String, n: Int = 1) {
        val dialogView = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        val nodes = rule.onAllNodes(matcher(text))
        val found = shownMatches(text, nodes).getOrNull(n - 1)
        val view = dialogView?.let { findView(it, text) } ?: if (found == null) findView(activity().window.decorView, text) else null
        when {
            view != null -> { if (view.isEnabled) view.performClick() else println("! \"$text\" is disabled"); settle() }
            found == null -> error("nothing shows \"$text\"")
            else -> press(nodes[found.index], "\"$text\"", text)
        }
    }

    /** As a finger: a field, a disabled control or a node without a click action of its own takes a touch at its centre, [words] in a longer text there. */
    private fun press(node: SemanticsNodeInteraction, what: String, words: String? = null) {
        val semantics = node.fetchSemanticsNode()
        val c = semantics.config
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        when {
            SemanticsProperties.EditableText in c -> node.performClick()
            // a finger's touch, which a disabled control ignores (a cover over it may take it)
            SemanticsProperties.Disabled in c -> node.performClick().also { println("! $what is disabled") }
            words != null && texts.none { it.equals(words, true) } && texts.any { it.contains(words, true) } ->
                words(words, semantics).let { (text, box) -> text.performTouchInput { click(box.center) } }
            SemanticsActions.OnClick in c -> node.performSemanticsAction(SemanticsActions.OnClick)
            else -> node.performClick()
        }
        settle()
    }

    /** The unmerged text node that shows [words] (inside [merged], if given) and where its layout draws them. */
    private fun words(words: String, merged: SemanticsNode? = null): Pair<SemanticsNodeInteraction, Rect> {
        val texts = rule.onAllNodes(hasText(words, substring = true, ignoreCase = true), useUnmergedTree = true)
        val own = texts.fetchSemanticsNodes(atLeastOneRootRequired = false).withIndex()
            .first { n -> merged == null || generateSequence(n.value) { it.parent }.any { it.id == merged.id } }
        val layouts = mutableListOf<TextLayoutResult>()
        own.value.config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        val start = layouts.single().layoutInput.text.text.indexOf(words, ignoreCase = true)
        return texts[own.index] to layouts.single().getBoundingBox(start + words.length / 2)
    }

    /**
     * Taps the [n]th shown clickable node (from 1; row by row, then left to right) that reaches below the top of the topmost
     * shown node showing [text]: an icon, a stepper button or an empty picker field that has no text of its own.
     */
    fun tapBelow(text: String, n: Int = 1) {
        val top = shownMatches(text).minOfOrNull { it.value.boundsInWindow.top } ?: error("nothing shows \"$text\"")
        val nodes = rule.onAllNodes(hasClickAction())
        val index = nodes.fetchSemanticsNodes().withIndex().filter { shown(it.value.boundsInWindow) && it.value.boundsInWindow.bottom > top }
            .sortedWith(compareBy({ it.value.boundsInWindow.top.toInt() / 8 }, { it.value.boundsInWindow.left }))
            .getOrNull(n - 1)?.index ?: error("no clickable node below \"$text\"")
        press(nodes[index], "the node below \"$text\"")
    }

    /** Taps the [n]th icon button shown (`[icon N]` on the screen); a negative [n] counts from the last (-1: a floating button). */
    fun tapShownIcon(n: Int = 1) {
        val icons = lines().filter { it.startsWith(ICON) }
        val id = icons.getOrNull(if (n < 0) icons.size + n else n - 1)?.removePrefix(ICON)?.substringBefore(' ')?.toInt() ?: error("no icon button $n")
        press(rule.onNode(SemanticsMatcher("icon $n") { it.id == id }), "icon $n")
    }

    /** Taps the last shown node that shows [text]: a dialog's confirm button, below a title and message that may name it too. */
    fun tapLast(text: String) = tap(text, shownMatches(text).let { m -> m.count { inFront(it.value) == m.any { f -> inFront(f.value) } } })

    private fun findView(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text?.toString()?.contains(text, ignoreCase = true) == true -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findView(v.getChildAt(it), text) }
        else -> null
    }

    /** Nodes whose own text (a label or hint, not a field's value) shows [text]. */
    private fun labelled(text: String) =
        SemanticsMatcher("shows \"$text\"") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text, ignoreCase = true) } }

    /** Types [value] into the field whose label or hint shows [label], or the first field below that text, scrolled to as a person does. */
    fun type(label: String, value: String) {
        // a label below the window (clipped there, or not yet drawn in a list) is scrolled to first
        if (shownMatches(label, rule.onAllNodes(labelled(label))).isEmpty()) scroll(label, labelled(label))
        val fields = rule.onAllNodes(hasSetTextAction())
        val own = rule.onAllNodes(hasSetTextAction() and labelled(label))
        val field = if (own.fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()) own[0] else {
            // where the fields lie, also below the window (their bounds in it are clipped away there); a hidden screen's have no size
            val top = shownMatches(label, rule.onAllNodes(labelled(label))).firstOrNull()?.value?.positionInWindow?.y ?: error("nothing shows \"$label\"")
            val index = fields.fetchSemanticsNodes().withIndex().filter { it.value.size.height > 0 && it.value.positionInWindow.y >= top }
                .minByOrNull { it.value.positionInWindow.y }?.index ?: error("no field below \"$label\"")
            fields[index]
        }
        runCatching { field.performScrollTo() }
        field.performTextReplacement(value)
        settle()
    }

    fun back() {
        activity().runOnUiThread { activity().onBackPressed() }
        settle()
    }

    /** Scrolls the shown vertical lists (a pager stays on its page) until [text] (or what [match] finds) shows; says so when it does not. */
    fun scroll(text: String, match: SemanticsMatcher = matcher(text)) {
        val lists = rule.onAllNodes(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        val shownLists = lists.fetchSemanticsNodes(atLeastOneRootRequired = false).withIndex().filter { shown(it.value.boundsInWindow) }
        val list = shownLists.firstOrNull { scrollTo(lists[it.index], match) }?.let { lists[it.index] }
        // words further down a long text (the end of terms) still below the window: up to its middle
        runCatching {
            val (node, box) = words(text)
            val bottom = node.fetchSemanticsNode().positionInWindow.y + box.bottom
            val height = activity().window.decorView.height
            if (list != null && bottom > height) list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, bottom - height / 2) }
        }
        settle()
        if (list == null && shownMatches(text, rule.onAllNodes(match)).isEmpty()) error("\"$text\" is not shown")
    }

    /**
     * Scrolls [list] from its start a window at a time until it holds a node that [match] finds, then to that node; false where
     * the list no longer moves (once more after the app settles: a next page may load) and after 50 windows.
     */
    private fun scrollTo(list: SemanticsNodeInteraction, match: SemanticsMatcher): Boolean {
        fun find(n: SemanticsNode): SemanticsNode? = n.children.firstNotNullOfOrNull { if (match.matches(it)) it else find(it) }
        fun offset() = list.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()
        if (find(list.fetchSemanticsNode()) == null && SemanticsActions.ScrollToIndex in list.fetchSemanticsNode().config) list.performScrollToIndex(0)
        repeat(50) {
            val node = list.fetchSemanticsNode()
            find(node)?.let { hit -> rule.onNode(SemanticsMatcher("node ${hit.id}") { it.id == hit.id }).performScrollTo(); return true }
            val before = offset()
            list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, node.size.height.toFloat()) }
            if (offset() == before) {
                settle()
                list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, node.size.height.toFloat()) }
                if (offset() == before && find(list.fetchSemanticsNode()) == null) return false
            }
        }
        return false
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

    /** Answers the image picker's newest pending request (camera or gallery) with [file]; a plain start (say, the payment page) is no request. */
    fun pick(file: File) {
        val shadow = shadowOf(activity() as Activity)
        val request = generateSequence { shadow.nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 } ?: error("no picker is open")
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
