/*
 * Calls the paged list request directly against the stub backend and checks its callbacks: a
 * page's total count and items, and an error's message and HTTP status. The await helper turns a
 * callback into a return value by pumping the Robolectric main looper until a result arrives.
 */
package nl.fentevex.base.networking.requests

import android.os.Looper
import app.core.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import testkit.AppTest

/** The request kit against the stub backend: auth headers, paging and error bodies. */
class RequestKitTest : AppTest() {
    /**
     * Polls for up to 10 seconds and idles the main looper every 20 ms so that posted callbacks
     * run; on timeout result is still null and the !! throws.
     */
    private fun <T> await(block: ((T) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        block { result = Result.success(it) }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result!!.getOrThrow()
    }

    @Test
    fun pagesCarryTheTotalCountAndTheAuthHeaders() {
        signIn("jan@example.org", "member123", UserRole.Member)
        val (count, items) = await<Pair<Int, List<String>>> { done ->
            PagedListRequest2(pageSize = 10, page = 3, path = "notifications", parser = { it.getString("title") },
                onSuccess = { c, list -> done(c to list) }, onError = { m, _ -> error(m) })
        }
        // Page 3 of size 10 over 25 notifications holds items 21 to 25, so there are 5.
        assertEquals(25, count)
        assertEquals(5, items.size)
    }

    @Test
    fun errorsReportTheServersMessageAndStatus() {
        signIn("jan@example.org", "member123", UserRole.Member)
        val (message, status) = await<Pair<String, Int?>> { done ->
            PagedListRequest2(path = "no-such-list", parser = { it }, onSuccess = { _, _ -> error("found") },
                onError = { m, code -> done(m to code) })
        }
        assertEquals(404, status)
        assertTrue(message.isNotEmpty())
    }
}
