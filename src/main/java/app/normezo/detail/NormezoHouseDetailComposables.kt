/*
 * Holds the house detail screen's composable lambdas as values of one object, so every screen
 * reuses the same lambda instance instead of building it again. They supply the header icon, the
 * spacing and section rows of the list, and the load-more view.
 */
package app.normezo.detail

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import app.core.AppDimens
import app.main.Icons
import app.main.StringIds
import app.ui.compose.ListSectionHeader
import app.ui.compose.showLoadMoreView

internal object NormezoHouseDetailComposables {
    val headerIcon: @Composable (() -> Unit) = {
        Icon(
            painterResource(Icons.headerIcon),
            stringResource(id = StringIds.headerIconDescription),
        )
    }

    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(AppDimens.spacing))
    }

    /**
     * Meant to run inside an AnimatedVisibility block, and it only shows the shared load-more
     * view.
     */
    val visibilityContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        showLoadMoreView()
    }

    val dividerItem: @Composable LazyItemScope.() -> Unit = {
        ListSectionHeader(
            title = stringResource(id = StringIds.sectionHeader),
            padding = AppDimens.spacing * 2,
        )
    }
}
