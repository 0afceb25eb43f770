package app.formmenu

import androidx.compose.runtime.Composable
import app.main.StringIds
import j0.W_2
import r1.g_2
import x0.K0_2

object FormMenuSingletons {
    /**
     * Held in an object so every caller reuses one lambda instance.
     */
    val menuContent: @Composable W_2.() -> Unit = {
        K0_2.b(g_2.a(StringIds.formMenuButtonText))
    }
}
