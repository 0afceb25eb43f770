package app.dorraro

import android.content.pm.PackageManager
import app.core.UserRole
import app.dalnono.VacancyDetailPresenter
import chat.imagepreview.ImagePreviewScreen
import dalnono.PriviRiaVacancy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testkit.AppTest
import java.io.File

/** The vacancy chat: the history, a sent message, the poster's reply arriving by polling, a photo sent after its preview. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VacancyChatTest : AppTest() {
    private val messages get() = backend.store.find("priviria/chats", "2")!!.getJSONArray("_messages")

    @Test
    fun messagesAndPhotosAreSentAndRepliesArriveByPolling() {
        // the device has a camera, as the start driver's has: the attach button asks take or choose
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        signIn("anna@example.org", "alumnus123", UserRole.Alumnus)
        start()
        val vacancy = JSONObject(backend.store.find("priviria/vacancies", "2").toString()).put("hasResponded", true).put("chatId", "2")
        open(VacancyDetailPresenter(PriviRiaVacancy.parse(vacancy), false))
        shows("Is remote work possible?", "Two days a week.")
        assertEquals("2", VacancyChatScreen.currentChatId)
        kit.type("Type a message", "Can I start in March?")
        kit.tapBelow("Type a message", 3)
        assertEquals("Can I start in March?", messages.getJSONObject(messages.length() - 1).getString("text"))
        synchronized(backend) { messages.put(JSONObject().put("id", "2-9").put("text", "March is fine.").put("timestamp", System.currentTimeMillis() / 1000).put("_sender", "1")) }
        kit.settle()
        shows("Can I start in March?", "March is fine.")
        assertTrue(Regex("\\b\\d{1,2}:\\d{2}\\b").containsMatchIn(kit.screen())) // message times as 15:46
        kit.tapBelow("Type a message", 2)
        kit.tap("Choose from library")
        kit.pick(photo())
        // the photo is copied off the main thread, which settle does not wait for
        repeat(20) { if (current !is ImagePreviewScreen) kit.settle() }
        assertTrue(current is ImagePreviewScreen)
        kit.tapBelow("Type a message", 2)
        assertTrue(current is VacancyDetailPresenter)
        assertTrue(messages.getJSONObject(messages.length() - 1).getString("imageUrl").startsWith(backend.rootUrl))
        kit.back()
        assertNull(VacancyChatScreen.currentChatId)
    }

    private fun photo(): File = File.createTempFile("photo", ".jpg").apply {
        val bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
        outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
