package app.photoalbums

import J1.h_2
import androidx.compose.runtime.Composable
import j0.W_2
import r1.g_2
import v3.e_2
import v3.i_2
import x0.K0_2
import app.main.d_2

/**
 * Composable content kept as values, so every caller gets the same lambda instances.
 */
object PhotoAlbumDetailComposables {
    // Pull-to-refresh indicator drawn at the given trigger distance.
    val lambda1: @Composable (i_2, h_2) -> Unit =
        { state, refreshTrigger ->
            e_2.a(state, refreshTrigger, scale = true)
        }

    // Label of the order button.
    val lambda2: @Composable W_2.() -> Unit =
        {
            K0_2.b(g_2.a(d_2.bc))
        }
}
