/*
 * Holds reusable Compose slot lambdas for the houses list: two section headers and the empty-state
 * view. Each is a val on an object, so one lambda instance is shared by every caller.
 */
package app.weltetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.ListSectionHeader
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import app.ui.compose.ZMLazyListEmptyView

internal object HousesScreenComposables {

    /**
     * The first header has zero top padding, while later section headers use
     * AppDimens.sectionTopPadding.
     */
    val housesListFirstHeader: (@Composable LazyItemScope.() -> Unit) = {
        ListSectionHeader(
            title = stringResource(StringIds.normezoHousesFirstHeader),
            padding = 0.dp
        )
    }

    val housesListHeader: (@Composable LazyItemScope.() -> Unit) = {
        ListSectionHeader(title = stringResource(StringIds.normezoHousesHeader), padding = AppDimens.sectionTopPadding)
    }

    /**
     * Navigation-bar and IME padding keep the empty view above the system bar and the on-screen
     * keyboard.
     */
    val emptyHousesView: (@Composable () -> Unit) = {
        ZMLazyListEmptyView(Modifier.navigationBarsPadding().imePadding())
    }
}
