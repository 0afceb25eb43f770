/*
 * Checks two helpers under Robolectric with no screen started. TopUpInfo.parse turns the server's
 * JSON into a product list. TopUpScreen.createAlert maps the payment page's return status to an
 * alert, or to null. Robolectric supplies the application context that createAlert takes.
 */
package app.membercard.topup

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The top-up amounts as the server lists them, and the status the payment page's return link carries. */
@RunWith(RobolectricTestRunner::class)
class TopUpRulesTest {

    @Test
    fun theAmountsNeedAnIdAndATitleAndMayBeAbsent() {
        val info = TopUpInfo.parse(JSONObject("""{"text":"Choose","products":[{"id":"10","title":"€ 10"},{"id":"25","title":"€ 25"}]}"""))
        assertEquals(listOf("10", "25"), info.products.map { it.id })
        // An object with no products key parses to an empty list and does not throw.
        assertEquals(emptyList<TopUpProduct>(), TopUpInfo.parse(JSONObject("{}")).products)
        // an amount without a title is left out
        assertEquals(listOf("25"), TopUpInfo.parse(JSONObject("""{"products":[{"id":"10"},{"id":"25","title":"€ 25"}]}""")).products.map { it.id })
    }

    @Test
    fun onlyTheThreeKnownStatusesGiveAnAlert() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("Top-up pending", TopUpScreen.createAlert(context, "pending")!!.title)
        assertEquals("Topped up", TopUpScreen.createAlert(context, "success")!!.title)
        assertEquals("Top-up failed", TopUpScreen.createAlert(context, "failed")!!.title)
        // Matching is exact and case-sensitive: a numeric code and "Success" with a capital S both
        // give null.
        assertNull(TopUpScreen.createAlert(context, "1"))
        assertNull(TopUpScreen.createAlert(context, "Success"))
    }
}
