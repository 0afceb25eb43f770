/*
 * Wraps the Material Button so it is drawn without the minimum touch-target size and gets a themed
 * background when disabled. It also offers a wrapper that still reports taps on disabled content.
 * The wrapper measures its content into a remembered state and, while disabled, lays a
 * click-catching box of the same size over it.
 */
package app.ui.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import ui.theme.AppTheme
import app.compose.extensions.clickableDefaults
import app.compose.extensions.withDensity

/**
 * Button that gets a themed background when disabled and does not enforce
 * the minimum interactive component size.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ZMButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = AppTheme.shapes.button,
    border: BorderStroke? = null,
    colors: ButtonColors = ZMButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = PaddingValues(12.dp),
    content: @Composable RowScope.() -> Unit
) {
    // When disabled, the shape is clipped first so the primary-colored background follows the
    // button's corners rather than filling its full bounds.
    val finalModifier = if (!enabled) {
        modifier
            .clip(shape)
            .background(AppTheme.colors.primary)
    } else modifier

    // Turning off enforcement lets the button be smaller than the minimum interactive size that
    // Material would otherwise pad it to.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // Arguments are positional; the null sits in the elevation slot, so the button gets no
        // elevation.
        Button(
            onClick,
            finalModifier,
            enabled,
            interactionSource,
            null,
            shape,
            border,
            colors,
            contentPadding,
            content
        )
    }
}

@Composable
fun ZMButtonWrapperWithDisabledClickCallback(
    modifier: Modifier = Modifier,
    enabled: Boolean,
    onDisabledClicked: () -> Unit,
    content: @Composable () -> Unit
) {
    // Starts at zero, so the overlay has no size until the content's first measurement updates it
    // and triggers recomposition.
    val size = remember { mutableStateOf(IntSize.Zero) }
    Box(modifier) {
        Box(Modifier.onSizeChanged { updateSize(size, it) }) {
            content()
        }
        if (!enabled) {
            // Overlay with the size of the content that catches clicks while disabled
            val overlaySize = withDensity { size.value.toSize().toDpSize() }
            // Declared after the content inside the same Box, so it is drawn on top and receives
            // the taps; passing no indication means a tap shows no visual feedback.
            Box(
                Modifier
                    .size(overlaySize)
                    .clickableDefaults(indication = null) { onDisabledClicked() }
            )
        }
    }
}

private fun updateSize(size: MutableState<IntSize>, value: IntSize) {
    size.value = value
}
