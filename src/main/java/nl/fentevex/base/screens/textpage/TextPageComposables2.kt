package nl.fentevex.base.screens.textpage

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import v3.e_2
import v3.i_2

object TextPageComposables2 {
    /**
     * Held as a value so it can be passed around; scale always true.
     */
    val textPageLambda: @Composable (i_2, Dp) -> Unit = { state, distance ->
        e_2.a(state, distance, scale = true)
    }
}
