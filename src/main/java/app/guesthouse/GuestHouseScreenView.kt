/*
 * Hosts a Compose screen inside a view: an app bar with a back button above a lazy list that the
 * SectionedListBuilder feeds with section headers and check-in cards, plus an optional info text
 * at the top. Taps on the back button and on the cards only call the two callback fields, which
 * the owner assigns after construction. The builder also supplies the dialog that is drawn over
 * the screen.
 */
package app.guesthouse

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import app.core.AppDimens
import app.events.GuestHouseCheckIn
import app.main.StringIds
import app.normezo.views.NormezoCheckInListCell
import app.ui.compose.ImageTextSubtitleCell
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListSectionHeader
import app.ui.compose.NavigationBackButton
import app.ui.compose.SectionedListBuilder
import app.ui.compose.ZMLazyList
import app.ui.compose.alertFromHandler
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * The guest houses a freshman stays at, night by night: per date a card with the house and whether
 * the freshman checked in there. A card that still allows a check-in reports its tap.
 */
class GuestHouseScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val adapter: SectionedListBuilder,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Starts as a no-op, so the back button does nothing until the owner assigns this.
     */
    var onBackButtonClicked: () -> Unit = {}
    /**
     * Receives the tapped check-in; it starts as a no-op.
     */
    var onItemClicked: (GuestHouseCheckIn) -> Unit = {}

    init {
        // Matching the parent in both directions makes the compose view fill its container.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        // Everything below recomposes when the Compose state it reads changes.
        composeView.setContent {
            provideTheme {
                // The app bar sits above the list in a column that fills the screen in the theme's
                // background colour.
                Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    topAppBarAndStatusBar(
                        title = { Text(stringResource(StringIds.guestHousePageTitle)) },
                        navigationIcon = { NavigationBackButton { onBackButtonClicked() } }
                    )
                    // Every row in items2 must be a KeyedListAdapter.Keyed, because the key lambda
                    // casts it; a row that is neither a header nor a selection item takes a slot
                    // but draws nothing. Only bottom padding is added, so the last card clears the
                    // screen edge.
                    ZMLazyList(
                        contentPadding = PaddingValues(bottom = AppDimens.verticalPadding),
                        viewModel = adapter,
                        itemsViews = {
                            val infoText = AppConfig.currentUserSettings.normezo.guestHouseFreshmenInfoText
                            if (infoText.isNotEmpty()) {
                                // The info text from the current user's settings is read each time
                                // the list is built, and this header with the fixed key "header"
                                // is added only when that text is not empty.
                                item(key = "header") {
                                    Text(
                                        infoText,
                                        Modifier.fillMaxWidth().padding(AppDimens.padding),
                                        color = AppTheme.colors.onSurface,
                                        style = AppTheme.typography.body
                                    )
                                }
                            }
                            val rows = adapter.items2
                            items(rows.size, key = { (rows[it] as KeyedListAdapter.Keyed).key }) { index ->
                                when (val row = rows[index]) {
                                    is KeyedListAdapter.HeaderItem -> ListSectionHeader(title = row.title)
                                    is KeyedListAdapter.SelectionItem -> {
                                        // The value of a selection row must be a
                                        // GuestHouseCheckIn, otherwise this cast throws.
                                        val checkIn = row.value as GuestHouseCheckIn
                                        // The first card of each section is drawn compact. enabled
                                        // follows canCheckIn, and the click passes the tapped
                                        // check-in to onItemClicked.
                                        NormezoCheckInListCell(
                                            isCheckedIn = checkIn.checkedIn,
                                            isCompact = row.isFirstInSection,
                                            enabled = checkIn.canCheckIn,
                                            onClick = { onItemClicked(checkIn) }
                                        ) {
                                            // The card shows the house's image, title and
                                            // subtitle.
                                            ImageTextSubtitleCell(
                                                image = checkIn.house.imageUrl,
                                                title = checkIn.house.title,
                                                subtitle = checkIn.house.subtitle
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
                // Drawn inside the theme but after the column, so the dialog covers the whole
                // screen, and only while it is visible.
                adapter.dialog?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
            }
        }
    }
}
