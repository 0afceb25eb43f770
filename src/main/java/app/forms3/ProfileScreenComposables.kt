/*
 * Wraps the three profile header renderers as composable lambdas, so they can be passed as slot
 * values of type @Composable () -> Unit.
 */
package app.forms3

import androidx.compose.runtime.Composable

object ProfileScreenComposables {
    val profileTitleComposable: @Composable () -> Unit = { ProfileTitleComposable.RenderContent() }

    val profileIconTextComposable: @Composable () -> Unit = { ProfileIconTextComposable.RenderContent() }

    val profileSubtitleComposable: @Composable () -> Unit = { ProfileSubtitleComposable.RenderContent() }
}
