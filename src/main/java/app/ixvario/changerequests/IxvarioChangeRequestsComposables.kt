/*
 * Holds reusable composable lambdas for list content: two section headers with different padding,
 * a full-width blank spacer, and a load-more view meant for an animated-visibility block. Because
 * they are vals on an object, callers pass the same lambda instances into lazy list item or
 * AnimatedVisibility content slots.
 */
package app.ixvario.changerequests

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.compose.EmptyText
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMLazyListLoadMoreView
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.showLoadMoreView

object IxvarioChangeRequestsComposables {
    /**
     * Renders the first section title as a header with zero padding.
     */
    val itemIconLambda : @Composable LazyItemScope.() -> Unit = {
        ListSectionHeader(title = stringResource(StringIds.firstSectionTitle), padding = 0.dp)
    }

    /**
     * Blank text used only as vertical space: full width, with AppDimens.defaultSpacing above and
     * below.
     */
    val itemSpacerLambda : @Composable LazyItemScope.() -> Unit = {
        EmptyText(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = AppDimens.defaultSpacing))
    }

    /**
     * Second section header, with 40dp padding where the first uses none.
     */
    val itemIconLargeLambda : @Composable LazyItemScope.() -> Unit = {
        ListSectionHeader(title = stringResource(StringIds.secondSectionTitle), padding = 40.dp)
    }

    /**
     * Content for an AnimatedVisibility block, so the load-more view appears and disappears with
     * that block's animation.
     */
    val animatedVisibilityLambda : @Composable AnimatedVisibilityScope.() -> Unit = {
        showLoadMoreView()
    }


}
