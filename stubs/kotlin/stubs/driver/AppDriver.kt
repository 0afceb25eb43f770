// The start command's driver: the stub backend comes up, the Application and FentevexMainActivity start as
// Android starts them (Robolectric), and typed commands on standard input do the user's part (README).
package stubs.driver

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import nl.fentevex.base.FentevexMainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppDriver {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FentevexMainActivity>()

    /** The app as reopened by `restart`, in place of the rule's first start. */
    private var reopened: ActivityScenario<FentevexMainActivity>? = null
    private var activity: FentevexMainActivity? = null

    @Test
    fun run() {
        // the person using the device allows notifications and the camera (the device has one)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val kit = ScreenKit(rule) { activity ?: rule.activity }
        var launch = rule.activity.intent
        kit.settle()
        println(kit.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("\n> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            val args = words.drop(1)
            val n = args.lastOrNull()?.toIntOrNull()?.takeIf { args.size > 1 }
            val text = (if (n == null) args else args.dropLast(1)).joinToString(" ")
            val result = runCatching {
                when (words[0]) {
                    "tap" -> kit.tap(text, n ?: 1)
                    "icon" -> kit.tapShownIcon(args[0].toInt())
                    "below" -> kit.tapBelow(text, n ?: 1)
                    "type" -> kit.type(args[0], args.drop(1).joinToString(" "))
                    "back" -> kit.back()
                    "scroll" -> kit.scroll(args.joinToString(" "))
                    "link" -> kit.link(args[0])
                    "push" -> println("notification: " + kit.push(args.associate { it.substringBefore('=') to it.substringAfter('=') }))
                    "pick" -> kit.pick(File(args[0]))
                    "scan" -> kit.scan(args.joinToString(" "))
                    "intents" -> kit.intents().forEach { println("intent: ${it.action} ${it.data ?: ""} ${it.extras?.keySet()?.joinToString() ?: ""}") }
                    "shot" -> shot(File(args[0]))
                    "wait" -> kit.settle()
                    // closed as a person closes it, then opened from the launcher: what the app stored stays, the backend runs on
                    "restart" -> {
                        (activity ?: rule.activity).apply { intent = launch }.finish()
                        kit.settle()
                        // the closed app's window goes with it, so that only the reopened app shows
                        if (reopened == null) rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED) else reopened?.close()
                        reopened = ActivityScenario.launch(FentevexMainActivity::class.java).onActivity { activity = it; launch = it.intent }
                        kit.settle()
                    }
                    "quit" -> break
                    else -> error("commands: tap, icon, below, type, back, scroll, link, push, pick, scan, intents, shot, wait, restart, quit")
                }
            }
            result.exceptionOrNull()?.let { println("! ${it.message ?: it}") }
            println(kit.screen())
        }
        // a scenario finds its activity by the launch intent, which a link or push replaced: else it waits minutes
        (activity ?: rule.activity).intent = launch
        reopened?.close()
    }

    private fun shot(file: File) {
        val view = (activity ?: rule.activity).window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: $file")
    }

    companion object {
        /** Kept, so that the level holds: the request log would drown the screen. */
        private val quiet = Logger.getLogger("okhttp3.OkHttpClient").apply { level = Level.WARNING }

        @JvmStatic
        fun main(args: Array<String>) {
            quiet.level = Level.WARNING
            val result = JUnitCore.runClasses(AppDriver::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
