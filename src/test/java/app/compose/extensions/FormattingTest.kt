/*
 * Checks two formatting extensions directly, without the app harness: euro amounts in Dutch style,
 * and relative times that fall back to an absolute date.
 */
package app.compose.extensions

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.OffsetDateTime

class FormattingTest {
    @Test
    fun amountsAreDutchEuros() {
        // The no-break space after the euro sign is replaced, so the expected strings use plain
        // spaces. Dots group the thousands and a comma marks the decimals.
        assertEquals("€ 1.234,50", 1234.5.formatCurrency().replace('\u00a0', ' '))
        assertEquals("€ -2,00", (-2.0).formatCurrency().replace('\u00a0', ' '))
    }

    @Test
    fun relativeTimeTakesTheLargestUnitAndAnAbsoluteDateAfterAWeek() {
        val now = OffsetDateTime.now()
        // 90 minutes gives 1 hour and 3 days plus a minute gives 3 days; at 8 days the lambda's
        // result is used instead.
        assertEquals("1 hour ago", now.minusMinutes(90).formatRelativeTime())
        assertEquals("3 days ago", now.minusDays(3).minusMinutes(1).formatRelativeTime())
        assertEquals("absolute", now.minusDays(8).formatRelativeTime { "absolute" })
    }
}
