package app.houses.edit

import androidx.compose.runtime.Composable
import app.main.StringIds
import j0.W_2
import r1.g_2
import x0.K0_2

object HouseEditComposables {
    /**
     * The W_2 argument is ignored; both lambdas only show a label from StringIds.
     */
    val buttonLambda: @Composable (W_2) -> Unit = { K0_2.b(g_2.a(StringIds.buttonLabel)) }
    val iconLambda: @Composable () -> Unit = { K0_2.b(g_2.a(StringIds.iconButtonLabel)) }
}
