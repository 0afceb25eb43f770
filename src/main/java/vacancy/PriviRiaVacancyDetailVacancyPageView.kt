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
import components.DefaultListCell
import components.ListCellImage
import components.ListCellTitle
import components.ListSection
import app.ui.compose.ListSectionHeader
import app.ui.compose.TextWithUrlDetection
import app.ui.compose.TopAppBar
import app.ui.compose.ZMButton
import components.backButton
import components.verticalSpacer
import app.core.AppDimens
import app.core.UserRole
import modifiers.conditional
import modifiers.footerButton
import nl.fentevex.base.screens.textpage.ZMTextPage
import nl.fentevex.base.screens.textpage.ZMTextPageHeaderImage
import nl.fentevex.base.screens.textpage.ZMTextPageSubtitle
import nl.fentevex.base.screens.textpage.ZMTextPageTitle
import nl.fentevex.base.screens.textpage.ZMTextPageTitleHeader
import pages.LocalHasTabs
import app.screens.base.TabbedScreenDetailPageView
import ui.theme.AppTheme

class PriviRiaVacancyDetailVacancyPageView(
    private val page: VacancyDetailPresenter
) : TabbedScreenDetailPageView()
{
    @Composable
    override fun TopBarWhenSingleTab(alpha: Float) {
        // The top bar's background fades with alpha: 0 leaves it fully transparent and 1 fully
        // opaque.
        val backgroundColor = AppTheme.colors.background.copy(alpha = alpha)
        TopAppBar(
                title = {},
                navigationIcon = { backButton(onClick = { page.back() }) },
                actions = {},
                backgroundColor = backgroundColor,
                elevated = false
        )
    }

    @Composable
    override fun PageContent(scrollState: ScrollState, isSelected: Boolean) {
        val vacancy = page.vacancy
        Column (
            modifier = Modifier.fillMaxSize()
        ) {
            // weight(1f) gives the refreshable page all height left after the footer, so the
            // footer stays pinned below it instead of scrolling away.
            ZMTextPage(
                modifier = Modifier.weight(1f),
                isRefreshing = page.isRefreshing,
                isActive = isSelected,
                onRefresh = { page.refresh() }
            ) {
                // The Box lets the edit button overlay the scrolling column and stay anchored to
                // the bottom end while the content scrolls.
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
                        // The header image is drawn only when isActive is true, meaning the
                        // vacancy has a non-empty image URL.
                        if (isActive) {
                            ZMTextPageHeaderImage(
                                imageUrl = vacancy.imageUrl,
                                images = emptyList(),
                                topPadding = (if (LocalHasTabs.current) 0 else 100).dp
                            )
                        }

                        ZMTextPageTitleHeader(
                            Modifier.fillMaxWidth(),
                            true,
                            { ZMTextPageTitle(vacancy.title) },
                            { ZMTextPageSubtitle(vacancy.subtitle) }
                        )

                        // The description and its spacer are skipped entirely when the text is
                        // empty.
                        if (vacancy.description.isNotEmpty()) {
                            verticalSpacer(5.dp)
                            TextWithUrlDetection(
                                vacancy.description,
                                Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontal),
                                AppTheme.typography.body
                            )
                        }

                        val contact = vacancy.contact
                        if (contact != null) {
                            verticalSpacer(40.dp - AppDimens.vertical)
                            ListSectionHeader(title = stringResource(R.string.vacancy_contact))
                            ListSection(showTopDivider = true, showBottomDivider = true) {
                                DefaultListCell(
                                    onClick = { page.onContactClicked(contact) },
                                    enabled = UserRole.getCurrentRole() == UserRole.Alumnus,
                                    title = { ListCellTitle(contact.name) },
                                    image = { ListCellImage(contact.imageUrl, contact.placeholder) }
                                )
                            }
                        }

                        verticalSpacer(AppDimens.vertical)
                    }
                    if (isEditEnabled) {
                        // The BoxScope is passed on so the button can use align inside the Box.
                        EditButton(this)
                    }
                }
            }
            if (shouldShowFooter)
            {
                Footer()
            }

        }
    }

    /**
     * The respond footer appears only while responding is allowed, no response has been sent yet,
     * and no load is in progress.
     */
    val shouldShowFooter: Boolean by derivedStateOf {
        page.vacancy.canRespond && !page.vacancy.hasResponded && !page.isLoading
    }

    /**
     * This is true only for a non-null, non-empty image URL. It gates the header image.
     */
    override val isActive: Boolean by derivedStateOf {
        !page.vacancy.imageUrl.isNullOrEmpty()
    }

    /**
     * This drives both the floating edit button and the extra bottom padding on the content.
     */
    val isEditEnabled: Boolean by derivedStateOf {
        page.vacancy.canEdit
    }

    @Composable
    private fun EditButton(scope: BoxScope) {
        // apply brings BoxScope.align into reach for the button modifier.
        scope.apply {
            FloatingActionButton(
                onClick = page::onEditButtonClicked,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(AppDimens.horizontal, AppDimens.vertical)
                    .navigationBarsPadding()
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        }
    }

    @Composable
    private fun Footer() {
        ZMButton(onClick = page::onFooterButtonClicked,
                modifier = Modifier.footerButton()) {
            Text(stringResource(R.string.vacancy_respond))
        }
    }
}
