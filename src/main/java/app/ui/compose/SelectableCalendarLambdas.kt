/*
 * Keeps composable lambdas in vals, so each reference yields the same instance. They wrap
 * SelectableCalendarItems and SelectableCalendarContent, and draw two tinted calendar-arrow icons,
 * one of them mirrored.
 */
package app.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import app.main.Icons
import androidx.compose.foundation.layout.BoxScope
import ui.theme.AppTheme
import androidx.compose.material.Icon
import androidx.compose.foundation.layout.PaddingValues
import java.time.DayOfWeek

internal object SelectableCalendarLambdas {
    /**
     * Forwards the list unchanged to SelectableCalendarItems; the BoxScope receiver is not read.
     */
    val calendarWrapperLambda: @Composable BoxScope.(List<DayOfWeek>) -> Unit = {
        SelectableCalendarItems(it)
    }

    /**
     * Passes the received padding-taking content straight to SelectableCalendarContent.
     */
    val calendarItemsLambda: @Composable (@Composable (PaddingValues) -> Unit) -> Unit = {
        SelectableCalendarContent(it)
    }

    /**
     * Same icon as calendarIconLambda, but the graphics layer flips it horizontally.
     */
    val graphicsLayerLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = Icons.calendarArrow),
            contentDescription = null,
            modifier = Modifier.graphicsLayer { applyGraphicsLayer() },
            tint = AppTheme.colors.icon,
        )
    }

    /**
     * A scaleX of -1 mirrors the drawing horizontally without changing its size.
     */
    private fun GraphicsLayerScope.applyGraphicsLayer() {
        scaleX = -1f
    }

    val calendarIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = Icons.calendarArrow),
            contentDescription = null,
            tint = AppTheme.colors.icon,
        )
    }
}
