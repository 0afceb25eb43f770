/*
 * Builds a screen whose vertical LinearLayout stacks a container for navigated content above a
 * Compose bottom bar. The bar's items come from the current user settings when the screen is
 * constructed. Each item is wrapped in a holder whose count is Compose state. Assigning a holder's
 * count or selectedBottomBarItem redraws the bar. A tap reports the item's list index through
 * onBottomBarItemClicked. The bar expands or collapses with the value read from
 * BottomBarFragment.visibility2.
 */
package app.bottomnav

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkHorizontally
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import app.config.BottomBarItem
import app.core.AppConfig
import app.core.CountFormatter
import app.modifiers.coloredShadow
import app.modifiers.minSquareSize
import app.modifiers.rippleClickable
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen

class TabBarScreenView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Public FrameLayout that the init block places above the bar; this class adds nothing to it
     * itself.
     */
    val navigatorContainer = FrameLayout(context)

    /**
     * Built once at construction, so later changes to the user settings are not picked up. A
     * position in this list is the index passed to onBottomBarItemClicked and compared with
     * selectedBottomBarItem.
     */
    val bottomBarItems: List<BottomBarItemHolder> = AppConfig.currentUserSettings.bottomBarStructure.list.map { BottomBarItemHolder(it) }

    /**
     * Receives the tapped item's position in bottomBarItems; the default does nothing.
     */
    var onBottomBarItemClicked: (Int) -> Unit = { }

    /**
     * Compose state, so assigning it redraws the bar. The starting value -1 matches no index, so
     * no item shows as selected until a caller sets one.
     */
    var selectedBottomBarItem: Int by mutableStateOf(-1)

    init {
        LinearLayout(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            // Children may draw outside their own bounds, which leaves room for the bar's shadow
            // drawn upward over the navigator area.
            clipChildren = false
        }.apply {

            setupView(this)

            // The navigator takes all the height left above the bottom bar
            addView(navigatorContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

            // Added after the navigator, so it is the last child and sits at the bottom with its
            // own height.
            addView(composeView)

            composeView.setContent {
                AppTheme {
                    AnimatedVisibilityBottomBar()
                }
            }
        }

    }

    @Composable
    fun AnimatedVisibilityBottomBar(
        modifier: Modifier = Modifier,
    ) {
        val bottomBarVisibility = BottomBarFragment.visibility2.value

        // The bar expands from its top edge and shrinks toward it, so its height animates and the
        // weighted navigator above resizes with it.
        AnimatedVisibility(
            visible = bottomBarVisibility,
            modifier = modifier,
            enter = expandVertically(expandFrom = Alignment.Top),
            exit = shrinkVertically(shrinkTowards = Alignment.Top)
        ) {
            BottomBar()
        }
    }

    @Composable
    fun BottomBar() {

        // The shadow and gray background come before clipToBounds, so the clip does not cut them.
        // navigationBarsPadding comes before height, so the bar is 60dp plus the system navigation
        // inset, and the gray fills the inset too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .coloredShadow(Color.Black, 0.1f, 0.dp, 0.dp, (-2).dp, 12.dp)
                .background(Color.LightGray)
                .clipToBounds()
                .navigationBarsPadding()
                .height(60.dp)
        ) {

            // Each item gets an equal share of the width. The ripple is unbounded with a 40dp
            // radius. When the configured title is null, the title comes from the type's string
            // resource.
            bottomBarItems.forEachIndexed { index, holder ->
                BottomBarItem(
                    modifier = Modifier
                        .weight(1f)
                        .rippleClickable(bounded = false, radius = 40.dp) { onBottomBarItemClicked(index) },
                    selected = selectedBottomBarItem == index,
                    count = holder.count,
                    badge = holder.icon,
                    title = holder.bottomBarItem.title ?: stringResource(holder.bottomBarItem.type.label),
                )

            }
        }

    }

    @Composable
    fun BottomBarItem(
        modifier: Modifier,
        selected: Boolean,
        count: Int,
        @DrawableRes badge: Int,
        title: String,
    ) {
        // Fills the bar's height and centers the icon block and the title in it.
        Column(
            modifier = modifier
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

          // Stacks the tinted icon and the count badge in one box, so the badge overlaps the icon.
          Box(
              modifier = Modifier
                  .fillMaxWidth(),
              contentAlignment = Alignment.Center
          ){
              Image(
                    painter = painterResource(id = badge),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 4.dp),
                    colorFilter = ColorFilter.tint(
                        if (selected) AppTheme.colors.primary else AppTheme.colors.inactive
                    )
              )

              // The count badge starts at the horizontal middle of the item, on top of the icon
              Row(
                  modifier = Modifier
                      .fillMaxWidth()
                      .align(Alignment.TopEnd)
              ) {

                  Spacer(modifier = Modifier.weight(1f))

                  Box(
                      modifier = Modifier.weight(1f),
                      contentAlignment = Alignment.TopStart
                  ) {
                      // The badge shows only while count is above zero, so zero hides it. A
                      // stiffness of 10000f makes the width change almost instant.
                      androidx.compose.animation.AnimatedVisibility(
                          visible = count > 0,
                          modifier = Modifier.align(Alignment.TopStart),
                          enter = expandHorizontally(
                              spring(stiffness = 10000f, visibilityThreshold = IntSize.VisibilityThreshold)
                          ),
                          exit = shrinkHorizontally(
                              spring(stiffness = 10000f, visibilityThreshold = IntSize.VisibilityThreshold)
                          )
                      ) {
                          // Keyed on count, so the count is formatted again only when it changes,
                          // not on every redraw.
                          val formattedCount = remember(count) { CountFormatter.formatCount(count) }
                          // Modifier order builds the badge shape: a light gray circle, then 2dp
                          // of padding, then a primary circle. This leaves a 2dp ring the same
                          // color as the bar around the badge.
                          Text(
                              text = formattedCount,
                              modifier = Modifier
                                  .background(Color.LightGray, CircleShape)
                                  .padding(2.dp)
                                  .background(AppTheme.colors.primary, CircleShape)
                                  .minSquareSize()
                                  .padding(horizontal = 5.dp, vertical = 1.dp),
                              color = AppTheme.colors.onPrimary,
                              fontSize = 10.sp,
                              textAlign = TextAlign.Center,
                              lineHeight = 1.em,
                          )
                      }
                  }
              }
          }

            Spacer(modifier = Modifier.height(4.dp))

            // Long titles are cut to one line with an ellipsis. The title's color and weight
            // (Black when selected, ExtraLight otherwise) mirror the selection, like the icon
            // tint.
            Text(
                text = title,
                color = if (selected) AppTheme.colors.primary else AppTheme.colors.inactive,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.caption.copy(
                    fontSize = 10.sp,
                    fontWeight = if (selected) FontWeight.Black else FontWeight.ExtraLight,
                ),
            )
        }
    }

    /**
     * As a data class, equality and hashCode use only bottomBarItem; count is not part of them.
     * Writing count redraws only the bar items that read it.
     */
    data class BottomBarItemHolder(val bottomBarItem: BottomBarItem) {
        var count: Int by mutableStateOf(0)

        /**
         * Read from the item's type on each access rather than stored.
         */
        val icon: Int get() = bottomBarItem.type.icon
    }

}
