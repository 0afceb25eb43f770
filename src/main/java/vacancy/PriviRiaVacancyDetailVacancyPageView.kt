/*
 * Shows one vacancy inside a tabbed detail screen, reading all data from a VacancyDetailPresenter
 * and sending back, refresh, profile, edit and respond actions back to it. The page content is a
 * pull-to-refresh column holding an optional image header, the title and subtitle, the description
 * and a contact cell. An edit button floats over that column, and a respond footer sits below it.
 * Three derived flags, computed from the presenter's vacancy and loading state, decide which of
 * these parts appear, and one of them also answers hasDetailPage.
 */
package vacancy

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.TextWithUrlDetection
import app.ui.compose.topAppBar
import app.ui.compose.ZMButton
import app.ui.compose.NavigationBackButton
import app.ui.compose.verticalSpacer
import app.core.AppDimens
import app.core.UserRole
import app.compose.extensions.conditional
import app.compose.extensions.footerButton
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.subtitleText
import nl.fentevex.base.screens.textpage.swipeRefreshLayout
import nl.fentevex.base.screens.textpage.titleHeaderLayout
import nl.fentevex.base.screens.textpage.titleRow
import app.screens.base.LocalShowTabBar
import priviria.vacancy.VacancyDetailPresenter
import app.screens.base.TabbedScreenDetailPageView
import ui.theme.AppTheme

class PriviRiaVacancyDetailVacancyPageView(
    private val page: VacancyDetailPresenter
) : TabbedScreenDetailPageView()
{
    @Composable
    override fun showOverlay(alpha: Float) {
        // The overlay fades with alpha: at 0 the bar is fully transparent and at 1 it uses the
        // opaque background colour; it only carries a back button.
        val backgroundColor = AppTheme.colors.background.copy(alpha = alpha)
        topAppBar(
                title = {},
                navigationIcon = { NavigationBackButton(onClick = { page.goBack() }) },
                actions = {},
                backgroundColor = backgroundColor
        )
    }

    @Composable
    override fun showPageContent(scrollState: ScrollState, isSelected: Boolean) {
        // The vacancy is read once per composition here, while the derived flags below call
        // getVacancy again on their own.
        val vacancy = page.getVacancy()
        Column (
            modifier = Modifier.fillMaxSize()
        ) {
            // weight(1f) gives the refreshable area all height left over after the footer, so the
            // footer keeps its natural height at the bottom; pulling to refresh works only while
            // this tab is selected.
            swipeRefreshLayout(
                modifier = Modifier.weight(1f),
                refreshing = page.isLoading(),
                swipeEnabled = isSelected,
                onRefreshPulled = { page.loadVacancy() }
            ) {
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    Column (
                        modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(scrollState)
                                // Without a footer the content has to clear the navigation bar itself
                                .conditional(!shouldShowFooter) { navigationBarsPadding() }
                                // Leaves room below the content for the floating edit button
                                .conditional(isEditEnabled) { padding(bottom = AppDimens.buttonHeight + AppDimens.vertical) }
                    ) {
                        // The image header appears only when the vacancy has a non-empty image
                        // URL; it gets 100dp of top padding when the tab bar is hidden and none
                        // when it is shown.
                        if (isActive) {
                            imageHeader(
                                imageUrl = vacancy.imageUrl,
                                imageUrls = emptyList(),
                                modifier = Modifier.padding(top = (if (LocalShowTabBar.current) 0 else 100).dp)
                            )
                        }

                        titleHeaderLayout(
                            Modifier.fillMaxWidth(),
                            true,
                            { titleRow(title = vacancy.title) },
                            { subtitleText(subtitle = vacancy.subtitle) }
                        )

                        // An empty description skips the whole block, including its 5dp spacer.
                        if (vacancy.description.isNotEmpty()) {
                            verticalSpacer(5.dp)
                            TextWithUrlDetection(
                                vacancy.description,
                                Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontal),
                                AppTheme.typography.body
                            )
                        }

                        // The contact section, with its header and spacing, is left out entirely
                        // when the vacancy has no author.
                        val contact = vacancy.author
                        if (contact != null) {
                            verticalSpacer(40.dp - AppDimens.vertical)
                            ListSectionHeader(title = stringResource(R.string.vacancy_contact))
                            ListCellWithDivider(showTopShadow = true, showBottomShadow = true) {
                                // The cell can be clicked only when the current role is Alumnus,
                                // so other roles cannot open the author's profile from here.
                                DefaultListCell(
                                    onClick = { page.openAuthorProfile(contact) },
                                    clickable = UserRole.getCurrentRole() == UserRole.Alumnus,
                                    middleContent = { DefaultListCellTitleSubtitle(title = contact.displayName) },
                                    leading = { DefaultListCellImage(url = contact.imageUrl, circle = true) }
                                )
                            }
                        }

                        verticalSpacer(AppDimens.vertical)
                    }
                    // EditButton gets the enclosing BoxScope so it can align itself to the box's
                    // bottom-end corner, over the scrolling column.
                    if (isEditEnabled) {
                        EditButton(this)
                    }
                }
            }
            // The footer sits outside the swipe layout, so it stays fixed while the content
            // scrolls.
            if (shouldShowFooter)
            {
                Footer()
            }

        }
    }

    /**
     * The footer shows only if responding is allowed, the user has not responded yet and no load
     * is running, so it is hidden during a refresh; derivedStateOf recomputes this only when
     * snapshot state read inside it changes.
     */
    val shouldShowFooter: Boolean by derivedStateOf {
        page.getVacancy().canRespond && !page.getVacancy().hasResponded && !page.isLoading()
    }

    val isActive: Boolean by derivedStateOf {
        !page.getVacancy().imageUrl.isNullOrEmpty()
    }

    /**
     * A detail page is reported only when the vacancy has an image, the same condition that shows
     * the image header.
     */
    override fun hasDetailPage() = isActive

    val isEditEnabled: Boolean by derivedStateOf {
        page.getVacancy().canEdit
    }

    @Composable
    private fun EditButton(scope: BoxScope) {
        // apply brings the BoxScope into scope so that align is available on the button's
        // modifier.
        scope.apply {
            FloatingActionButton(
                onClick = page::openEditor,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(AppDimens.horizontal, AppDimens.vertical)
                    .navigationBarsPadding()
            ) {
                // The icon has a null content description, so screen readers get no label for it.
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        }
    }

    @Composable
    private fun Footer() {
        // footerButton supplies the footer layout, and a tap hands off to the presenter's
        // openVacancyScreen.
        ZMButton(onClick = page::openVacancyScreen,
                modifier = Modifier.footerButton()) {
            Text(stringResource(R.string.vacancy_respond))
        }
    }
}
