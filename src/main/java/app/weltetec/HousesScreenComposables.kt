package app.weltetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.ListSectionHeader
import app.ui.compose.showEmptyView
import j0.h0_2

internal object HousesScreenComposables {

    /**
     * The first header has no top padding so it sits flush with the list top; later headers use
     * the section padding.
     */
    val housesListFirstHeader: (@Composable LazyItemScope.() -> Unit) = {
        ListSectionHeader(
            title = stringResource(StringIds.normezoHousesFirstHeader),
            topPadding = 0.dp
        )
    }

    val housesListHeader: (@Composable LazyItemScope.() -> Unit) = {
        ListSectionHeader(title = stringResource(StringIds.normezoHousesHeader), topPadding = AppDimens.sectionTopPadding)
    }

    /**
     * Shown in place of the list when there are no houses.
     */
    val emptyHousesView: (@Composable () -> Unit) = {
        showEmptyView(h0_2.a(h0_2.b(Modifier)))
    }
}
