/*
 * Builds a screen whose view stacks a frame container, which takes all the height left over, above
 * a Compose bottom tab bar. The bar draws one item per entry in tabs, in list order, and
 * highlights the item whose index equals selectedBottomBarItem. A tap only passes its index to
 * onBottomBarItemClicked and never changes the selection itself, so the owner must assign
 * selectedBottomBarItem to move the highlight. The whole bar expands or collapses vertically as
 * BottomBarScreen.isVisible changes.
 */
package app.tabs

import ui.theme.provideTheme
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandIn
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.extensions.widthAtLeastHeight
import app.compose.extensions.clickableRipple
import app.compose.extensions.drawColoredShadow
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.core.CountFormatter

class BaseTabBarScreenView(context: Context, baseTabBarScreen: BottomBarScreen) : ComposeHostScreen(context, baseTabBarScreen) {
    /**
     * The owner places tab content here; at the weight set in init it fills whatever height the
     * bar does not use.
     */
    val navigatorContainer: android.widget.FrameLayout = android.widget.FrameLayout(context)
    val tabs: List<BaseTabBarTab> = baseTabBarScreen.tabs

    /**
     * This defaults to a no-op, so taps do nothing until the owner assigns a handler.
     */
    var onBottomBarItemClicked: (Int) -> Unit = {}
    /**
     * This is Compose state, so assigning it recomposes the bar; -1 matches no tab index, so
     * nothing starts highlighted.
     */
    var selectedBottomBarItem by mutableStateOf(-1)

    init{
        val c = context
        val layout = android.widget.LinearLayout(c)
        layout.layoutParams = android.view.ViewGroup.MarginLayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        // Children of this layout may draw beyond their own bounds without being clipped here.
        layout.clipChildren = false
        setupView(layout)
        // A height of 0 with weight 1 gives the container all the space left after the bar is
        // measured, so the container grows as the bar collapses.
        layout.addView(navigatorContainer, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // The bar is added after the container, so it sits at the bottom of the vertical layout.
        layout.addView(composeView)
        composeView.setContent {
            AppTheme {
                AnimatedVisibilityBottomBar()
            }
        }
    }

    @Composable
    fun AnimatedVisibilityBottomBar(modifier: Modifier = Modifier) {
        // The bar expands downward from its top edge and shrinks back toward it, so its height
        // animates rather than popping.
        AnimatedVisibility(
            visible = BottomBarScreen.isVisible,
            modifier = modifier,
            enter = expandVertically(expandFrom = Alignment.Top),
            exit = shrinkVertically(shrinkTowards = Alignment.Top),
        ) {
            BottomBar()
        }
    }

    @Composable
    fun BottomBar()
    {
        // The padding comes before height, so the 60dp applies inside the navigation-bar inset;
        // with a 48dp inset the row is 108dp tall and its white background covers the inset.
        Row(modifier = Modifier
            .fillMaxWidth()
            .drawColoredShadow(Color.Black, 0.1f, 0.dp, 0.dp, (-2).dp, 12.dp)
            .background(Color.White)
            .clipToBounds()
            .navigationBarsPadding()
            .height(60.dp)) {
            // The list index serves both as the click id and as the value compared with
            // selectedBottomBarItem.
            tabs.forEachIndexed{index, it ->
                BottomBarItem(
                    modifier = Modifier
                        .weight(1f)
                        .clickableRipple(false, radius = 40.dp) {
                            onBottomBarItemClicked(index)
                        },
                    selected = selectedBottomBarItem == index,
                    badgeCount = 0,
                    icon = it.icon,
                    title = it.title
                )
            }
        }
    }


    /**
     * A selected item tints its icon and title with the primary color and bolds the title;
     * otherwise both use the inactive color. A badge appears only when badgeCount is above zero.
     */
    @Composable
    fun BottomBarItem(modifier: Modifier, selected: Boolean, badgeCount: Int, icon: Int, title: String)
    {
        Column(modifier = modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Image(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.padding(top = 4.dp),
                    colorFilter = ColorFilter.tint(
                        if (selected) AppTheme.colors.primary else AppTheme.colors.inactive
                    )
                )
                // Badge sits in the right half of the icon area, anchored to its start
                Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopEnd)) {
                    // The spacer takes the left half, so the badge's start edge lands at the
                    // item's horizontal center; in a 100dp-wide item it starts at 50dp.
                    Spacer(Modifier.weight(1f))
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        androidx.compose.animation.AnimatedVisibility(
                            visible = badgeCount > 0,
                            modifier = Modifier.align(Alignment.TopStart),
                            enter = expandIn(spring(stiffness = 10000f, visibilityThreshold = IntSize.VisibilityThreshold)),
                            exit = shrinkOut(spring(stiffness = 10000f, visibilityThreshold = IntSize.VisibilityThreshold)),
                        ) {
                            // Keyed on badgeCount, so the formatter runs again only when the count
                            // changes.
                            val badgeText = remember(badgeCount) { CountFormatter.formatCount(badgeCount) }
                            Text(
                                text = badgeText,
                                modifier = Modifier
                                    .background(Color.White, CircleShape)
                                    .padding(2.dp)
                                    .background(AppTheme.colors.primary, CircleShape)
                                    .widthAtLeastHeight()
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                                color = AppTheme.colors.onPrimary,
                                fontSize = 10.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The title stays on one line and is cut with an ellipsis when the item is too narrow.
            Text(
                text = title,
                color = if (selected) AppTheme.colors.primary else AppTheme.colors.inactive,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.body.copy(
                    fontSize = 10.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            )
        }
    }
}
