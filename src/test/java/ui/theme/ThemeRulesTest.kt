/*
 * Checks two theme rules against the app's real objects: a content colour is chosen by the
 * background it sits on, with black for any colour the theme does not know, and the current part's
 * theme wins over the current role's.
 */
package ui.theme

import androidx.compose.ui.graphics.Color
import app.core.AppConfig
import app.core.AppPart
import app.core.UserRole
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {
    /**
     * AppPart and UserRole hold process-wide state, so each test puts back MAIN and Member for the
     * next.
     */
    @After
    fun reset() {
        AppPart.setCurrent(AppPart.MAIN)
        UserRole.setCurrentRole(UserRole.Member)
    }

    @Test
    fun contentColourFollowsTheBackgroundsRole() {
        val colors = ThemeColors()
        assertEquals(colors.onPrimary, colors.colorForRole(colors.primary))
        assertEquals(colors.onDestructive, colors.colorForRole(colors.destructive))
        assertEquals(Color.Black, colors.colorForRole(Color(0xFF123456)))
    }

    @Test
    fun thePartsThemeWinsOverTheRolesTheme() {
        val config = AppConfig.instance
        UserRole.setCurrentRole(UserRole.Alumnus)
        assertSame(config.alumnusTheme, AppConfig.appTheme)
        AppPart.setCurrent(AppPart.BELRAREX)
        assertSame(config.belraRexTheme, AppConfig.appTheme)
        AppPart.setCurrent(AppPart.MAIN)
        UserRole.setCurrentRole(UserRole.Member)
        assertSame(config.membersTheme, AppConfig.appTheme)
    }
}
