/*
 * Compose list view for members, with a top bar holding back and search buttons and one image,
 * title and subtitle cell per item. `extraBottomPadding` is passed to the inset-aware list
 * modifier and read back as bottom content padding. Cell taps are forwarded to `onItemClicked`,
 * and search taps to the `onSearchActionClicked` callback that the owner assigns.
 */
package valvaria

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.ixvario.model.Member
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.ui.compose.ImageTextSubtitleCellWithDivider
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.backButton
import app.ui.compose.NavigationSearchButton
import nl.fentevex.base.screens.base.BaseListScreenView

@Suppress("FunctionName")
internal class ValvaRiaScreenView(
  context: Context,
  lifecycleOwner: LifecycleOwner
) : BaseListScreenView<Member>(context, lifecycleOwner = lifecycleOwner) {
  companion object {
    private fun onItemClick(view: ValvaRiaScreenView, member: Member) {
      view.onItemClicked(member)
    }

      private fun noop() = Unit
  }

    /**
     * Defaults to a no-op, so a search tap before the owner assigns a callback does nothing.
     */
    var onSearchActionClicked: () -> Unit = ::noop

    /**
     * Compose state, so content padding that reads it recomposes when the value changes.
     */
    val extraBottomPadding = mutableStateOf(0.dp)

  @Composable
    override fun lazyListContentPadding(): PaddingValues =
    PaddingValues(bottom = extraBottomPadding.value)

    override fun Modifier.lazyListModifier(): Modifier =
        paddingBottomNavigationBarsWithImeComparedToWindow(extraBottomPadding)

  @Composable
  override fun renderTopBar() {
    ZMTopAppBarAndStatusBar(
      title = { Text(text = title) },
      navigationIcon = {
        val onBack = remember(this) { { onBackButtonClicked() } }
        backButton(onClick = onBack)
      },
      actions = {
        val onActionClick = remember(this@ValvaRiaScreenView) { { onSearchActionClicked() } }
        NavigationSearchButton(onClick = onActionClick)
      }
    )
  }

  @Composable
  override fun renderItem(position: Int) {
    val member = items[position]
    val isLast = position == items.lastIndex
    // For a valid position this equals `isLast`: with 5 items, only position 4 gives 4 >= 4. So
    // both divider flags are true only on the final row.
    val isNearEnd = position >= items.size - 1

    // The click lambda is remembered per view and member, so it is rebuilt only when the row's
    // member changes.
    ImageTextSubtitleCellWithDivider(
      hasDivider = isNearEnd,
      image = member.imageUrl,
      title = member.displayName,
      subtitle = member.subtitle,
      hasBottomDivider = isLast,
      onClick = remember(this, member) { { onItemClick(this, member) } }
    )
  }
}
