package app.screens.base

import androidx.compose.runtime.Composable

/**
 * The content of one tab page, as returned by [BaseScreen2.createContent] and drawn by the pager
 * of [BaseTabbedScreenView].
 */
interface CheckInPageContent {
    @Composable
    fun Content()
}
