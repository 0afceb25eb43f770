/*
 * Extends Jetpack Compose with modifiers and helpers for clicks and focus, keyboard-aware padding,
 * autofill, dashed borders, colored shadows, an edge fade, placement animation and small value
 * conversions. The bottom-padding modifiers record the element's distance to each window edge in a
 * Rect state during global positioning. They then derive padding from the given insets minus that
 * distance, and either apply it or write it into a caller-owned state. All the shadow variants end
 * in the lambda overload of drawColoredShadow, which owns the paint, shadow layer and spread
 * transform. The colour overload of dashedBorder wraps the colour in a brush and delegates to the
 * brush overload.
 */
package app.compose.extensions

import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.scale
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import app.ui.compose.StateChangeEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Applies the horizontal value to both left and right and the vertical value to both top and
 * bottom, e.g. (8.dp, 4.dp) gives left 8, top 4, right 8, bottom 4.
 */
fun symmetricWindowInsets(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): WindowInsets =
    WindowInsets(horizontal, vertical, horizontal, vertical)

/**
 * Runs the converter with the composition's current Density as receiver, so Dp, sp and px
 * conversions inside it use this composition's density; reading the composition local is why it
 * must be called during composition.
 */
@Composable
fun <T> withDensity(converter: Density.() -> T): T = LocalDensity.current.converter()

@Composable
fun withContentColor(color: Color, content: @Composable () -> Unit) {
    // Only content sees the new LocalContentColor; callers outside keep their own.
    CompositionLocalProvider(LocalContentColor provides color, content)
}

// Consumes clicks so they don't reach what lies underneath
fun Modifier.disableClickThrough(enabled: Boolean = true): Modifier = composed {
    // composed gives each use its own remembered interaction source. With no indication and an
    // empty onClick, the element takes clicks without any visual feedback; with enabled false,
    // clickable does not handle them.
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
        onClickLabel = null,
        role = null,
        onClick = {}
    )
}

@Composable
fun Modifier.clickableDefaults(
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit
): Modifier = clickable(interactionSource, indication, enabled, onClickLabel, role, onClick)

/**
 * Passes a material3 ripple built from bounded, radius and color as the indication; the
 * Unspecified radius and color leave those to the ripple's defaults.
 */
@Composable
fun Modifier.clickableRipple(
    bounded: Boolean = true,
    enabled: Boolean = true,
    radius: Dp = Dp.Unspecified,
    color: Color = Color.Unspecified,
    onClick: () -> Unit
): Modifier = clickableDefaults(
    indication = ripple(bounded, radius, color),
    enabled = enabled,
    onClick = onClick
)

/**
 * The block starts from an empty Modifier, so only its own elements are appended after this chain,
 * e.g. conditional(true) { padding(4.dp) } equals this.then(Modifier.padding(4.dp)); when false
 * the chain is returned unchanged.
 */
fun Modifier.conditional(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier =
    if (condition) then(Modifier.modifier()) else this

@Composable
fun Modifier.clearFocusOnClick(): Modifier {
    val focusManager = LocalFocusManager.current
    // The Unit key keeps one gesture detector across recompositions; any tap on the element clears
    // focus from whatever holds it.
    return pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
fun Modifier.bringIntoViewAfterImeAnimation(): Modifier = composed {
    // Read during composition, so a change in keyboard visibility recomposes and restarts the
    // effect below.
    val isImeVisible = WindowInsets.isImeVisible
    // Stays null until the first onFocusChanged callback, so the effect does nothing before then.
    var focusState by remember { mutableStateOf<FocusState?>(null) }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Restarts whenever visibility or focus changes, and requests scrolling only when the keyboard
    // is visible and this element is focused.
    LaunchedEffect(isImeVisible, focusState, bringIntoViewRequester) {
        if (isImeVisible && focusState?.isFocused == true) {
            bringIntoViewRequester.bringIntoView()
        }
    }
    // The requester must be attached to this element so bringIntoView knows which bounds to
    // reveal; onFocusChanged feeds the focusState that the effect reads.
    this.bringIntoViewRequester(bringIntoViewRequester)
        .onFocusChanged { focusState = it }
}

// Distance of each edge of the element to the corresponding edge of the root view
fun Modifier.boundsDifferenceToWindow(boundsDiff: MutableState<Rect>): Modifier = composed {
    val rootView = LocalView.current.rootView
    this.onGloballyPositioned { layoutCoordinates ->
        val bounds = layoutCoordinates.boundsInWindow()
        // Reuses Rect to hold four distances, not coordinates, each clamped at zero. Example: root
        // 1080x2000 and bounds (0,100,1080,1800) give Rect(0,100,0,200); an element 20 px off the
        // left edge gets left 0.
        val newBoundsDiff = Rect(
            max(0f, bounds.left),
            max(0f, bounds.top),
            max(0f, rootView.width - bounds.right),
            max(0f, rootView.height - bounds.bottom)
        )
        // Writing only on change avoids invalidating readers of the state on every positioning
        // pass.
        if (boundsDiff.value != newBoundsDiff) {
            boundsDiff.value = newBoundsDiff
        }
    }
}

// Insets that remain after removing the part already covered by the distance to the window edges
fun paddingValuesComparedToWindow(density: Density, boundsDiff: Rect, insets: WindowInsets): PaddingValues =
    insets.exclude(
        WindowInsets(
            boundsDiff.left.toInt(),
            boundsDiff.top.toInt(),
            boundsDiff.right.toInt(),
            boundsDiff.bottom.toInt()
        )
    ).asPaddingValues(density)

/**
 * Same calculation as the single-argument overload, but instead of padding this element it hands
 * the bottom padding to bottomPaddingState, so the caller can apply it elsewhere.
 */
fun Modifier.paddingBottomInsetsComparedToWindow(insets: WindowInsets, bottomPaddingState: MutableState<Dp>): Modifier =
    composed {
        val density = LocalDensity.current
        // Starts at Rect.Zero, so until the first layout pass the full insets count as padding.
        val boundsDiff = remember { mutableStateOf(Rect.Zero) }
        // Recomputed whenever boundsDiff.value changes. Example: an IME bottom inset of 800 px and
        // an element whose bottom lies 300 px above the window bottom leave 500 px, which density
        // converts to dp.
        val paddingValues by remember {
            derivedStateOf { paddingValuesComparedToWindow(density, boundsDiff.value, insets) }
        }
        val bottomPadding by remember { derivedStateOf { paddingValues.calculateBottomPadding() } }
        StateChangeEffect(bottomPadding) {
            bottomPaddingState.value = bottomPadding
        }
        // Closes the loop: layout fills boundsDiff, and that drives the derived padding.
        boundsDifferenceToWindow(boundsDiff)
    }

fun Modifier.paddingBottomInsetsComparedToWindow(insets: WindowInsets): Modifier = composed {
    val density = LocalDensity.current
    val boundsDiff = remember { mutableStateOf(Rect.Zero) }
    val paddingValues by remember {
        derivedStateOf { paddingValuesComparedToWindow(density, boundsDiff.value, insets) }
    }
    val bottomPadding by remember { derivedStateOf { paddingValues.calculateBottomPadding() } }
    // The measuring modifier sits outside the padding, so it sees the outer bounds, which the
    // inner padding cannot shrink; the padding therefore never feeds back into the distance it was
    // derived from.
    boundsDifferenceToWindow(boundsDiff).padding(bottom = bottomPadding)
}

fun Modifier.paddingBottomImeComparedToWindow(): Modifier = composed {
    // Pads only by the part of the IME inset not already covered by the element's distance to the
    // window bottom.
    paddingBottomInsetsComparedToWindow(WindowInsets.ime)
}

fun Modifier.paddingBottomNavigationBarsWithImeComparedToWindow(): Modifier = composed {
    val ime = WindowInsets.ime
    val navigationBars = WindowInsets.navigationBars
    // union takes the larger inset on each edge. Example: navigation bars 48 px at the bottom with
    // the keyboard hidden give 48; with an 800 px IME they give 800. Remembering per pair keeps
    // the insets object stable for the derived state.
    val insets = remember(ime, navigationBars) { ime.union(navigationBars) }
    paddingBottomInsetsComparedToWindow(insets)
}

fun Modifier.paddingBottomNavigationBarsWithImeComparedToWindow(bottomPaddingState: MutableState<Dp>): Modifier =
    composed {
        val ime = WindowInsets.ime
        val navigationBars = WindowInsets.navigationBars
        val insets = remember(ime, navigationBars) { ime.union(navigationBars) }
        // Same union as above, but the result goes out through bottomPaddingState instead of
        // padding this element.
        paddingBottomInsetsComparedToWindow(insets, bottomPaddingState)
    }

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.autofill(autofillTypes: List<AutofillType>, onFill: (String) -> Unit): Modifier = composed {
    // Null where autofill is unavailable; focus changes then neither request nor cancel anything.
    val autofill = LocalAutofill.current
    // Remembered once per composed instance, so the same node keeps receiving bounds and focus
    // events.
    val autofillNode = remember { AutofillNode(autofillTypes = autofillTypes, onFill = onFill) }
    // Registers the node in the composition's autofill tree so a filled value can be routed to
    // onFill.
    LocalAutofillTree.current += autofillNode
    this.onGloballyPositioned {
        // Keeps the node's box at the field's current window position, which the autofill request
        // uses to place its UI.
        autofillNode.boundingBox = it.boundsInWindow()
    }.onFocusChanged { focusState ->
        if (autofill != null) {
            // Focus gain asks for suggestions for this node; focus loss cancels them.
            if (focusState.isFocused) {
                autofill.requestAutofillForNode(autofillNode)
            } else {
                autofill.cancelAutofillForNode(autofillNode)
            }
        }
    }
}

@Composable
fun LazyListState.animateScrollToItemIfNeeded(scrollToIndex: MutableState<Int>) {
    val scope = rememberCoroutineScope()
    // Keyed on the value; resetting it to -1 below means a later request for the same index is a
    // new key and runs again.
    LaunchedEffect(scrollToIndex.value) {
        if (scrollToIndex.value >= 0) {
            val index = scrollToIndex.value
            // Launched in the remembered scope rather than the effect's own, because setting -1
            // changes the effect's key and cancels its coroutine; a child of the effect would be
            // cancelled before scrolling.
            scope.launch {
                scrollToIndex.value = -1
                delay(10)
                animateScrollToItem(index)
            }
        }
    }
}

/**
 * Wraps the colour in a SolidColor brush and delegates to the brush overload.
 */
fun Modifier.dashedBorder(
    width: Dp,
    color: Color,
    shape: Shape,
    dashLength: Dp,
    gapLength: Dp
): Modifier = dashedBorder(width, SolidColor(color), shape, dashLength, gapLength)

fun Modifier.dashedBorder(
    width: Dp,
    brush: Brush,
    shape: Shape,
    dashLength: Dp,
    gapLength: Dp
): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        // These properties appear in the layout inspector only when debug inspector info is
        // enabled.
        name = "dashedBorder"
        properties["width"] = width
        properties["brush"] = brush
        properties["shape"] = shape
        properties["dashLength"] = dashLength
        properties["gapLength"] = gapLength
    }
) {
    this.then(
        Modifier.drawWithCache {
            // Hairline maps to a single pixel.
            val pxWidth = if (width == Dp.Hairline) 1f else width.toPx()
            // The cache block runs again when size or layout direction changes, so the outline
            // always matches the drawn size.
            val outline = shape.createOutline(size, layoutDirection, this)
            var insetOutline: Outline? = null
            var stroke: Stroke? = null
            var pathClip: Path? = null
            var inset = 0f
            var insetPath: Path? = null
            // A zero width or a zero-size element leaves stroke null, and the draw block below
            // then draws only the content.
            if (pxWidth > 0f && size.minDimension > 0f) {
                // A rectangle needs no clipping; its stroke is drawn later, inset by half its
                // width.
                if (outline is Outline.Rectangle) {
                    stroke = Stroke(
                        width = pxWidth,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength.toPx(), gapLength.toPx()))
                    )
                } else {
                    // A wider stroke is clipped to the outline so the visible border keeps its full width
                    val strokeWidth = pxWidth * 1.2f
                    // Example: pxWidth 4 gives strokeWidth 4.8 and inset 1.6; a stroke centred on
                    // the inset outline spans from -0.8 to 4.0, and clipping at the outline leaves
                    // exactly 4 px visible.
                    inset = pxWidth - strokeWidth / 2
                    val insetSize = Size(size.width - inset * 2, size.height - inset * 2)
                    val insetShape = shape.createOutline(insetSize, layoutDirection, this)
                    insetOutline = insetShape
                    stroke = Stroke(
                        width = strokeWidth,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength.toPx(), gapLength.toPx()))
                    )
                    // The clip is the element's full outline; a Rectangle cannot reach this
                    // branch, hence the null fallback.
                    pathClip = when (outline) {
                        is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
                        is Outline.Generic -> outline.path
                        else -> null
                    }
                    // Non-simple rounded rects (corners with differing radii) and generic shapes
                    // need a path shifted by inset. Simple rounded rects are drawn directly with
                    // drawRoundRect under a translation instead, so their insetPath stays null.
                    insetPath = if (insetShape is Outline.Rounded && !insetShape.roundRect.isSimple) {
                        Path().apply {
                            addRoundRect(insetShape.roundRect)
                            translate(Offset(inset, inset))
                        }
                    } else if (insetShape is Outline.Generic) {
                        Path().apply { addPath(insetShape.path, Offset(inset, inset)) }
                    } else {
                        null
                    }
                }
            }

            onDrawWithContent {
                // Content goes first so the border is painted over it.
                drawContent()
                val borderStroke = stroke
                if (borderStroke != null) {
                    val insetShape = insetOutline
                    val clip = pathClip
                    // Both are set only in the non-rectangle branch; rectangles fall to the else
                    // below.
                    if (insetShape != null && clip != null) {
                        val isSimpleRoundRect = insetShape is Outline.Rounded && insetShape.roundRect.isSimple
                        // Clipping to the outer outline happens before the shift, so the clip
                        // stays at full size while the stroke moves inward.
                        withTransform({
                            clipPath(clip)
                            if (isSimpleRoundRect) {
                                translate(inset, inset)
                            }
                        }) {
                            // isSimple means all four corners share one radius, so
                            // topLeftCornerRadius stands for every corner.
                            if (isSimpleRoundRect) {
                                val roundRect = (insetShape as Outline.Rounded).roundRect
                                drawRoundRect(
                                    brush = brush,
                                    topLeft = Offset(roundRect.left, roundRect.top),
                                    size = Size(roundRect.width, roundRect.height),
                                    cornerRadius = roundRect.topLeftCornerRadius,
                                    style = borderStroke
                                )
                            } else {
                                val path = insetPath
                                if (path != null) {
                                    drawPath(path = path, brush = brush, style = borderStroke)
                                }
                            }
                        }
                        // A second pass draws a zero-width dashed stroke along the outer outline
                        // itself, limited to the element's bounds.
                        clipRect(0f, 0f, size.width, size.height, clipOp = ClipOp.Intersect) {
                            if (isSimpleRoundRect) {
                                // Uses the full-size outline's round rect, not the inset one, so
                                // this stroke follows the outer edge.
                                val roundRect = (outline as Outline.Rounded).roundRect
                                drawRoundRect(
                                    brush = brush,
                                    topLeft = Offset(roundRect.left, roundRect.top),
                                    size = Size(roundRect.width, roundRect.height),
                                    cornerRadius = roundRect.topLeftCornerRadius,
                                    style = Stroke(
                                        width = 0f,
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(dashLength.toPx(), gapLength.toPx())
                                        )
                                    )
                                )
                            } else {
                                drawPath(
                                    path = clip,
                                    brush = brush,
                                    style = Stroke(
                                        width = 0f,
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(dashLength.toPx(), gapLength.toPx())
                                        )
                                    )
                                )
                            }
                        }
                    } else {
                        // Insetting by half the stroke keeps the whole stroke inside the bounds,
                        // e.g. a 100x40 element with a 4 px stroke is drawn at (2,2) with size
                        // 96x36.
                        val strokeWidth = borderStroke.width
                        val halfStroke = strokeWidth / 2
                        drawRect(
                            brush = brush,
                            topLeft = Offset(halfStroke, halfStroke),
                            size = Size(size.width - strokeWidth, size.height - strokeWidth),
                            style = borderStroke
                        )
                    }
                }
            }
        }
    )
}

/**
 * Draws a rounded rect with borderRadius for both corner radii. Note its defaults differ from the
 * lambda overload: alpha 0.05 against 0.07, offsetY 2.dp against 0, radius 10.dp against 7.dp.
 */
fun Modifier.drawColoredShadow(
    color: Color = Color.Black,
    alpha: Float = 0.05f,
    borderRadius: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 2.dp,
    shadowRadius: Dp = 10.dp,
    spread: Dp = 0.dp,
    enabled: Boolean = true
): Modifier = drawColoredShadow(color, alpha, offsetX, offsetY, shadowRadius, spread, enabled) { canvas, paint ->
    canvas.drawRoundRect(
        0f,
        0f,
        size.width,
        size.height,
        borderRadius.toPx(),
        borderRadius.toPx(),
        paint
    )
}

fun Modifier.drawColoredShadow(
    color: Color = Color.Black,
    alpha: Float = 0.07f,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    shadowRadius: Dp = 7.dp,
    spread: Dp = 0.dp,
    enabled: Boolean = true,
    drawShadowRect: DrawScope.(canvas: Canvas, paint: Paint) -> Unit
): Modifier = if (enabled) {
    // drawBehind paints the shadow before, and so under, the element's content.
    drawBehind {
        // The fill is fully transparent, so only the Android shadow layer, with the requested
        // alpha, becomes visible, not the shape itself.
        val transparentColor = color.copy(alpha = 0f).toArgb()
        val shadowColor = color.copy(alpha = alpha).toArgb()
        val canvas = drawContext.canvas
        val paint = Paint()
        val frameworkPaint = paint.asFrameworkPaint()
        frameworkPaint.color = transparentColor
        frameworkPaint.setShadowLayer(shadowRadius.toPx(), offsetX.toPx(), offsetY.toPx(), shadowColor)
        // save and restore confine the spread scale to this shadow, leaving the canvas unchanged
        // for later drawing.
        canvas.save()
        // spread.value is in dp; only positive spreads scale, while zero or negative ones draw at
        // the plain size.
        if (spread.value > 0f) {
            // Scaling about the centre grows each side equally. Example: a 10 px spread on a 200
            // px width gives 10/200*2+1 = 1.1, i.e. 220 px, which is 10 px more on each side.
            canvas.scale(
                spreadScale(spread.toPx(), size.width),
                spreadScale(spread.toPx(), size.height),
                center.x,
                center.y
            )
        }
        // The lambda draws in unscaled element coordinates; the canvas transform applies the
        // spread.
        drawShadowRect(canvas, paint)
        canvas.restore()
    }
} else {
    this
}

// Scale factor that grows a dimension by the spread on both sides
private fun spreadScale(spread: Float, dimension: Float): Float = spread / dimension * 2f + 1f

enum class VerticalAlignment { TOP, BOTTOM }

// Shadow drawn from one half of the element only, so it shows on the side given by the gravity
fun Modifier.directionalShadow(shadowGravity: VerticalAlignment): Modifier =
    drawColoredShadow(
        alpha = 0.05f,
        offsetY = (if (shadowGravity == VerticalAlignment.TOP) -2 else 2).dp
    ) { canvas, paint ->
        val top = if (shadowGravity == VerticalAlignment.TOP) 0f else size.height / 2f
        // TOP uses the upper half with the shadow shifted up, BOTTOM the lower half shifted down.
        // Example: height 100 with BOTTOM draws 50 to 100 offset by +2.dp, so the shadow shows
        // below the element.
        val bottom = if (shadowGravity == VerticalAlignment.TOP) size.height / 2f else size.height
        // Corner radius is fixed at 10.dp for both axes.
        canvas.drawRoundRect(0f, top, size.width, bottom, 10.dp.toPx(), 10.dp.toPx(), paint)
    }

/**
 * Order matters: the shadow is drawn behind the white background and peeks above it through the
 * -2.dp offset; the navigation-bar padding comes before the inner padding, so the background
 * extends under the bars while the content stays clear of them.
 */
fun Modifier.footerButton(
    skipNavigationBarsPadding: Boolean = false,
    horizontalPadding: Dp = 46.dp,
    verticalPadding: Dp = 11.dp
): Modifier = fillMaxWidth()
    .drawColoredShadow(
        color = Color.Black,
        alpha = 0.1f,
        borderRadius = 0.dp,
        offsetX = 0.dp,
        offsetY = (-2).dp,
        shadowRadius = 12.dp
    )
    .background(Color.White)
    .conditional(!skipNavigationBarsPadding) { navigationBarsPadding() }
    .padding(horizontal = horizontalPadding, vertical = verticalPadding)

// Largest size with this aspect ratio that fits into the given bounds
fun Size.scaleToFit(maxWidth: Float, maxHeight: Float): Size {
    // A non-positive dimension has no aspect ratio, so the bounds are returned unchanged.
    if (width <= 0f || height <= 0f) {
        return Size(maxWidth, maxHeight)
    }
    // Compares aspect ratios to find the limiting axis. Example: 200x100 into 400x400: 1 > 0.5, so
    // scale 2 gives 400x200. 100x200 into 400x300: 0.75 < 2, so scale 1.5 gives 150x300.
    val scale = if (maxHeight / maxWidth > height / width) {
        maxWidth / width
    } else {
        maxHeight / height
    }
    return Size(width * scale, height * scale)
}

@Composable
fun Modifier.horizontalEndFade(fadeWidth: Dp): Modifier {
    // Converted once in composition and captured by the draw lambda.
    val fadeWidthPx = withDensity { fadeWidth.toPx() }
    // Offscreen compositing makes the DstIn blend act only on this layer's pixels, not on whatever
    // lies behind the element.
    return graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // DstIn keeps the content scaled by the gradient's alpha, so it stays opaque up to
            // width minus fadeWidth and fades toward the right edge. Example: width 300 and fade
            // 50 px keep it fully visible up to 250.
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.Black, Color.Transparent),
                    startX = size.width - fadeWidthPx
                ),
                blendMode = BlendMode.DstIn
            )
        }
}

fun TextStyle.resolvedLineHeight(fallbackMultiplier: Float = 1.4f): TextUnit {
    // An explicit sp height is returned unchanged.
    if (lineHeight.isSp) {
        return lineHeight
    }
    if (lineHeight.isEm) {
        // An em height scales the font size, e.g. 16.sp with 1.5.em gives 24.sp.
        return fontSize * lineHeight.value
    }
    // Any other line height falls back to fontSize times the multiplier, e.g. 16.sp gives 22.4.sp
    // by default.
    return fontSize * fallbackMultiplier
}

@Composable
fun <T> rememberConditionallyUpdatedState(value: T, condition: (T) -> Boolean): State<T> {
    // Created once and initialised with the first value, even if that value fails the condition.
    val state = remember { mutableStateOf(value) }
    // Only values passing the condition are stored; rejected ones leave the last accepted value,
    // e.g. a not-null condition keeps the last non-null value.
    if (condition(value)) {
        state.value = value
    }
    return state
}

// Makes the element at least as wide as it is high, positioning the content by the given bias
fun Modifier.widthAtLeastHeight(horizontalBias: Float = 0.5f): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Height is never changed; width grows to match it. Example: 20x30 content gets width 30, and
    // bias 0.5 places it at x = 5.
    val width = placeable.width.coerceAtLeast(placeable.height)
    layout(width, placeable.height) {
        placeable.place(((width - placeable.width) * horizontalBias).toInt(), 0)
    }
}

/**
 * An empty string returns null without reaching the parser.
 */
fun String.toColorOrNull(): Color? {
    if (isEmpty()) {
        return null
    }
    return try {
        // Accepts hex with or without the leading '#', e.g. "ff0000" is parsed as "#ff0000"; any
        // exception from parseColor yields null.
        if (startsWith("#")) {
            Color(AndroidColor.parseColor(this))
        } else {
            Color(AndroidColor.parseColor("#$this"))
        }
    } catch (e: Exception) {
        null
    }
}

fun Modifier.animatePlacement(): Modifier = composed {
    // onPlaced records each new position, and the offset block moves the element by the animated
    // value minus that target. Example: a move from x=0 to x=100 starts with value 0 and target
    // 100, so offset -100 keeps it drawn at 0, then the offset shrinks to 0 as the spring reaches
    // 100.
    val scope = rememberCoroutineScope()
    var targetOffset by remember { mutableStateOf(IntOffset.Zero) }
    var animatable by remember { mutableStateOf<Animatable<IntOffset, AnimationVector2D>?>(null) }
    this.onPlaced {
        targetOffset = it.positionInParent().round()
    }.offset {
        // Created lazily at the first target, so the first placement has no animation and offset
        // zero.
        val anim = animatable ?: Animatable(targetOffset, IntOffset.VectorConverter).also { animatable = it }
        // The check stops the same animation from relaunching on every placement pass; a new
        // animateTo cancels a running one and retargets.
        if (anim.targetValue != targetOffset) {
            scope.launch {
                anim.animateTo(targetOffset, spring(stiffness = 400f))
            }
        }
        // Reading the animated value inside the offset block reruns placement on each animation
        // frame without recomposing.
        animatable?.let { it.value - targetOffset } ?: IntOffset.Zero
    }
}

/**
 * Passes blurRadius in the shadowRadius slot of the rounded-rect overload; shadowRadius itself
 * matters only as blurRadius's default.
 */
fun Modifier.coloredShadow(
    color: Color = Color.Black,
    alpha: Float = 0.05f,
    borderRadius: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 2.dp,
    shadowRadius: Dp = 10.dp,
    spread: Dp = 0.dp,
    enabled: Boolean = true,
    blurRadius: Dp = shadowRadius
): Modifier = drawColoredShadow(color, alpha, borderRadius, offsetX, offsetY, blurRadius, spread, enabled)

/**
 * Delegates unchanged to directionalShadow.
 */
fun Modifier.shadowWithGravity(gravity: VerticalAlignment): Modifier = directionalShadow(gravity)
