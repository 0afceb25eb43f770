/*
 * Draws one tab of a house screen entirely from the HouseInfoPage it is given. The house data,
 * loading flag, error state and active flag are read from the page on every composition. Pulls and
 * taps are handed back to it as reload, openCreateEvent and openEvents.
 */
package belrarex.houses.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.extensions.footerButton
import app.core.AppDimens
import app.main.StringIds
import app.screens.base.CheckInPageContent
import app.ui.compose.TextWithUrlDetection
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.swipeRefreshLayout
import nl.fentevex.base.screens.textpage.titleHeader
import nl.fentevex.base.screens.textpage.titleRow
import ui.theme.AppTheme

/**
 * Information tab of an intro-week house: photo, name, description and the house's properties,
 * with buttons to the house's events and, for its admins, to a new event; pulling down reloads the house.
 */
class BelraRexHouseDetailInformationPageView(private val page: HouseInfoPage) : CheckInPageContent {

    @Composable
    override fun Content() {
        // The house is read once per composition, and everything below draws from this snapshot.
        val house = page.house
        // The spinner shows while page.isLoading is true and a pull calls page.reload, so the
        // spinner stops only when the page sets isLoading back to false.
        swipeRefreshLayout(
            modifier = Modifier.fillMaxSize(),
            refreshing = page.isLoading,
            onRefreshPulled = { page.reload() }
        ) {
            Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                // The weighted scroll region keeps the buttons pinned below it.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    imageHeader(imageUrl = house.imageUrl, imageUrls = emptyList())
                    titleHeader(indicator = false, titleRow = { titleRow(title = house.title) }, subtitle = house.subtitle)
                    // An empty description leaves out the text block along with its padding.
                    if (house.description.isNotEmpty()) {
                        TextWithUrlDetection(
                            house.description,
                            Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontalPadding, vertical = 5.dp),
                            AppTheme.typography.body
                        )
                    }
                    // The properties card appears only when there is at least one property.
                    if (house.properties.isNotEmpty()) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(AppDimens.horizontalPadding)
                                .clip(AppTheme.shapes.card)
                                .background(AppTheme.colors.surface)
                        ) {
                            house.properties.forEachIndexed { index, property ->
                                if (index > 0) Divider(color = AppTheme.colors.divider)
                                Column(
                                    Modifier.padding(AppDimens.horizontalPadding, AppDimens.verticalPadding),
                                    verticalArrangement = Arrangement.spacedBy(7.dp)
                                ) {
                                    Text(property.label, color = AppTheme.colors.subtitle, style = AppTheme.typography.label)
                                    // An empty value shows as a dash, so a label never stands
                                    // alone.
                                    Text(property.value.ifEmpty { "-" }, color = AppTheme.colors.text, style = AppTheme.typography.value)
                                }
                            }
                        }
                    }
                }
                // Shown only when house.canAddEvents is true.
                if (house.canAddEvents) {
                    // This button sets skipNavigationBarsPadding to true, while the events button
                    // below it keeps footerButton's default.
                    ZMButton(onClick = { page.openCreateEvent() }, modifier = Modifier.footerButton(skipNavigationBarsPadding = true)) {
                        Text(stringResource(app.R.string.create_event_title))
                    }
                }
                // The events button is shown for every house, whether or not it can add events.
                ZMButton(onClick = { page.openEvents() }, modifier = Modifier.footerButton()) {
                    Text(stringResource(StringIds.houseEvents))
                }
            }
        }
        // Only the tab being shown draws its error.
        page.errorState?.takeIf { page.active && it.isVisible }?.let { alertFromHandler(it) }
    }
}
