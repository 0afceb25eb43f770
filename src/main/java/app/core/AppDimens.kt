/*
 * Holds the fixed dp sizes that the screens share for padding, spacing, dividers, icons, buttons
 * and bars. Each one is a plain constant. Many members with different names hold the same value,
 * so changing one member moves only the screens that read that name, not every place that uses the
 * same size. The functions near the end return the property of the same name, for callers that
 * call rather than read. Dimens is a second name for the same object.
 */
package app.core

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing and sizes shared by the screens. */
object AppDimens {
    /**
     * Most values fall on a few steps: 4, 8, 12, 16 and 24 dp for gaps, and 48 and 56 dp for
     * button and bar heights. Keeping new members on these steps keeps screens aligned with each
     * other.
     */
    val bottom: Dp = 24.dp
    val bottomBarHeight: Dp = 56.dp
    val bottomContentPadding: Dp = 24.dp
    val BottomContentWithFABPadding: Dp = 88.dp
    val bottomGap: Dp = 24.dp
    val bottomPadding: Dp = 24.dp
    val bottomSpacing: Dp = 24.dp
    val buttonHeight: Dp = 48.dp
    val cellPadding: Dp = 16.dp
    val cellSpacing: Dp = 8.dp
    val contentBottomPadding: Dp = 24.dp
    val contentHorizontalPadding: Dp = 16.dp
    val contentPadding: Dp = 16.dp
    val contentSpacing: Dp = 8.dp
    val defaultPadding: Dp = 16.dp
    val defaultSpacing: Dp = 8.dp
    val dimension5: Dp = 16.dp
    val dividerIndent: Dp = 16.dp
    val dividerStartIndent: Dp = 16.dp
    /**
     * The only 1 dp value; dividers use it as a line thickness, not as a gap.
     */
    val dividerThickness: Dp = 1.dp
    val end: Dp = 24.dp
    val fabIconSize: Dp = 24.dp
    val gap: Dp = 8.dp
    val headerBottomPadding: Dp = 24.dp
    val horizontal: Dp = 16.dp
    val horizontalMargin: Dp = 16.dp
    val horizontalPadding: Dp = 16.dp
    val horizontalSpacing: Dp = 8.dp
    val inputPadding: Dp = 16.dp
    val itemSpacing: Dp = 8.dp
    val largeSpacing: Dp = 24.dp
    val listBottomPadding: Dp = 24.dp
    val listEndSpacing: Dp = 16.dp
    val listImageSize: Dp = 48.dp
    val listSpacing: Dp = 8.dp
    val navBar: Dp = 56.dp
    val padding: Dp = 16.dp
    val PADDING_SMALL_LIGHT: Dp = 4.dp
    val paddingHorizontal: Dp = 16.dp
    val paddingMedium: Dp = 16.dp
    val paddingVertical: Dp = 12.dp
    val screenHorizontalPadding: Dp = 16.dp
    val screenPadding: Dp = 16.dp
    val screenPaddingHorizontal: Dp = 16.dp
    val screenPaddingVertical: Dp = 12.dp
    val screenVerticalPadding: Dp = 12.dp
    val sectionPadding: Dp = 24.dp
    val sectionSpacing: Dp = 24.dp
    val sectionTopPadding: Dp = 24.dp
    val sectionVerticalPadding: Dp = 24.dp
    val smallPadding: Dp = 8.dp
    val spaceL: Dp = 24.dp
    val spacing: Dp = 8.dp
    val spacingM: Dp = 16.dp
    val vertical: Dp = 12.dp
    val verticalMargin: Dp = 12.dp
    val verticalPadding: Dp = 12.dp
    val verticalSpacing: Dp = 8.dp
    val XSmall: Dp = 4.dp

    /**
     * Each function reads its property at call time, so it returns whatever that property holds.
     */
    fun bottom() = bottom
    fun contentHorizontalPadding() = contentHorizontalPadding
    fun horizontal() = horizontal
    fun bottomPadding() = bottomPadding
    fun bottomSpacing() = bottomSpacing
    fun fabIconSize() = fabIconSize
    fun horizontalMargin() = horizontalMargin
    fun horizontalPadding() = horizontalPadding
    fun horizontalSpacing() = horizontalSpacing
    fun listBottomPadding() = listBottomPadding
    fun padding() = padding
    fun sectionSpacing() = sectionSpacing
    fun spacing() = spacing
    fun verticalMargin() = verticalMargin
    fun verticalPadding() = verticalPadding
    fun verticalSpacing() = verticalSpacing
}

/**
 * Lets code write Dimens.padding and the like; it adds no members of its own.
 */
typealias Dimens = AppDimens
